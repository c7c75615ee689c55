/*
 * Parses a filter definition stream into form and entity maps, stores and loads each user's
 * filters through a FilterDataSource whose class is named in that definition, and compiles filter
 * expressions into SQL that runs against an entity bean found by reflection. Stored records hold
 * Base64 text of a serialized Filter or FilterDescriptor. A saved filter is keyed by a form ID
 * made of the form name, a colon and an index. Compiled filters are cached per form ID and user
 * and dropped when that filter is altered or removed. The data source is created lazily on first
 * use.
 */
package com.meldaria.filter;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.filter.client.Filter;
import com.meldaria.filter.client.FilterCompiler;
import com.meldaria.filter.client.FilterDescriptor;
import com.meldaria.filter.client.FilterEntity;
import com.meldaria.filter.client.FilterException;
import com.meldaria.filter.client.FilterManager;
import com.meldaria.filter.compiler.CompileException;
import com.meldaria.filter.compiler.CompiledFilter;
import com.meldaria.filter.helper.FilterDefinitionParser;
import com.meldaria.filter.helper.FilterEntityImpl;
import com.meldaria.filter.helper.Form;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class FilterManagerImpl implements FilterManager {
	/**
	 * Created on the first call to getDataSource from dataSourceName, so always reach it through
	 * that method.
	 */
	private FilterDataSource dataSource;	
	private String dataSourceName;
	/**
	 * Compiled filters keyed by buildCacheID, which appends the user code to the form ID.
	 */
	private HashMap compiledCache = new HashMap();
	/**
	 * Filled once by loadResources in the constructor. forms maps a form name to its Form, and
	 * entities maps an entity name to its FilterEntity.
	 */
	private Map entities;
	private Map forms;
	
	public FilterManagerImpl(InputStream filterDefinition) throws Exception {
		super();
		loadResources(filterDefinition); 
	}

	/**
	 * Lists descriptors for the user's saved filters of a form, with each record's index parsed
	 * from its form ID. Records whose index is 0 are left out. A record whose Conf fails to
	 * deserialize as a Filter is silently skipped, while a malformed form ID aborts the whole
	 * listing with a FilterException.
	 */
	public Collection getAllFilters(String formName, int codUsuario) throws FilterException{
		Collection result = new ArrayList();
		FilterConfig configVO = null;
		int filterIndex;
		try {
			Collection ejbCollection = getDataSource().findByFormAndUser(formName, codUsuario );
			Iterator ite = ejbCollection.iterator();
			while (ite.hasNext()){
				configVO = (FilterConfig) ite.next();
				filterIndex = this.getIndexFromFormID(configVO.getForm());
				if (filterIndex > 0) {
					Filter filter;
					try {
						filter = (Filter)this.deSerializeObject(configVO.getConf());
						FilterDescriptor descriptor = new FilterDescriptor();
						descriptor.setFilterIndex(filterIndex);
						descriptor.setFilterName(filter.getName());
						result.add(descriptor);
					}
					catch (Exception ignored) {
					}				
				}
			}
		}
		catch (Exception e){
			throw new FilterException("Erro ao processar filtros.",e);
		}
		return result;
	}

	/**
	 * Reads the record stored under the bare form name, whose Conf is a serialized
	 * FilterDescriptor naming the active filter. Returns null when the data source reports that
	 * record missing with a FinderException.
	 */
	public FilterDescriptor getCurrentFilterDescriptor(String formName, int codUsuario) throws FilterException{
		FilterDescriptor descriptor = null;
		try {
			FilterConfig filterConfig = getDataSource().findByPrimaryKey(formName, codUsuario);
			descriptor =(FilterDescriptor) deSerializeObject(filterConfig.getConf());
		}
		catch (FinderException e){
			//não encontrado, tudo bem, retorna null
		}
		catch (Exception e){
			throw new FilterException("Erro ao pesquisar filtro corrente.",e);
		}
		return descriptor;
	}
	
	/**
	 * Returns the variables of the active filter's compiled form, or an empty list when no filter
	 * is active. Compile errors become a FilterException that carries only the message.
	 */
	public Collection getCurrentFilterVariables(String formName, int codUsuario) throws FilterException{
		Collection result = null;
		try {
			FilterDescriptor filterDescriptor = this.getCurrentFilterDescriptor(formName, codUsuario);
			if (filterDescriptor != null){
				CompiledFilter compiledFilter = this.buildCompiledFilter(formName, filterDescriptor.getFilterIndex(),codUsuario);
				result = compiledFilter.getFilterVariables();
			}
			else result = new ArrayList();			
		}
		catch (CompileException e){
			throw new FilterException("Erro de compilação: "+e.getMessage());
		}		
		return result;
	}

	/**
	 * Loads a saved filter by its form ID. A FinderException means no such filter; any other
	 * failure, including deserialization, is reported as a processing error.
	 */
	public Filter getFilter(String formName, int filterIndex, int codUsuario) throws FilterException{
		Filter filter = null;
		try {
			FilterConfig filterConfig =  getDataSource().findByPrimaryKey(this.buildFormID(formName, filterIndex), codUsuario);
			filter = (Filter)this.deSerializeObject(filterConfig.getConf());
			return filter;
		}
		catch (FinderException e) {
			throw new FilterException("Filtro não encontrado.",e);
		}
		catch (Exception e){
			throw new FilterException("Erro ao processar filtros.",e);
		}
	}	
	
	/**
	 * Resolves in two steps, from form name to Form and then from the Form's entity name to the
	 * entity, failing with a distinct message at each missing step.
	 */
	public FilterEntity getFilterEntity(String formName) throws FilterException{
		Form form = (Form) forms.get(formName);
		if (form == null) throw new FilterException("Form '"+formName+"' indefinido nas configurações de filtros.");		
		FilterEntity filterEntity = (FilterEntity) entities.get(form.getEntityName());
		if (filterEntity == null) throw new FilterException("Entidade '"+form.getEntityName()+"' indefinida nas configurações de filtros.");
		return filterEntity;
	}
		
	/**
	 * The data source assigns the index, and the returned descriptor pairs it with the filter's
	 * own name. Nothing is compiled or cached here; compiling happens on first use in
	 * buildCompiledFilter.
	 */
	public FilterDescriptor addFilter(String formName, int codUsuario, Filter filter) throws FilterException{
		FilterDescriptor descriptor = null;
		try {
			descriptor = new FilterDescriptor();
			int nextID = getDataSource().addFilter(formName, codUsuario, filter);
			descriptor.setFilterIndex(nextID);
			descriptor.setFilterName(filter.getName());
		}
		catch (Exception e) {
			throw new FilterException("Erro ao adicionar filtro.", e);
		}	
		return descriptor;
	}	
	
	/**
	 * Overload that wraps the expression in a map under the key "expression".
	 */
	public void alterFilter(String formName, int filterIndex, int codUsuario,String expression) throws FilterException{
		HashMap filterData = new HashMap();
		filterData.put("expression", expression);
		this.alterFilter(formName, filterIndex, codUsuario, filterData);
	}
	
	/**
	 * Updates the data source first and only then evicts the cached compiled filter for this form
	 * ID and user, so the next use recompiles. If the update throws, the cache is left as it was.
	 */
	public void alterFilter(String formName, int filterIndex, int codUsuario,Map filterData) throws FilterException{
		try {
			String formID = this.buildFormID(formName, filterIndex);			
			this.getDataSource().alterFilter(formName,filterIndex,codUsuario,filterData);
			String cacheID = buildCacheID(formID, codUsuario);
			this.removeFromCache(cacheID);
		}
		catch (FinderException e) {
			throw new FilterException("Tentativa de alterar um filtro que não existe.",e);
		}
		catch (Exception e){
			throw new FilterException("Erro ao alterar filtro.", e);
		}

	}

	/**
	 * Compiles the active filter, or an empty expression when none is active, then builds SQL from
	 * the given variables and runs it through buildResult. A null or empty SQL string is refused
	 * with "Filtro pouco específico." and no query is run.
	 */
	public Collection applyFilter(String formName,int codUsuario, HashMap formVariables, ArrayList filterVariables)throws FilterException {
		Collection result = null;		
		try {
			FilterDescriptor descriptor = this.getCurrentFilterDescriptor(formName, codUsuario);			
			CompiledFilter compiledFilter = null;			
			if (descriptor != null) {
				compiledFilter = this.buildCompiledFilter(formName,descriptor.getFilterIndex(), codUsuario);
			}
			else{
				// No active filter, so an empty expression is compiled against the form's entity.
				FilterCompiler compiler = buildFilterCompiler(formName,"");
				compiledFilter = compiler.buildFilter();
			}
			String sqlExpression = compiledFilter.buildFilterSQL(filterVariables,formVariables);
			if ((sqlExpression != null) && (sqlExpression.length() != 0))
				result = this.buildResult(formName, sqlExpression);
			else throw new FilterException("Filtro pouco específico.");
		}
		catch (CompileException e) {
			throw new FilterException("Erro de compilação: "+e.getMessage());
		} 
		return result;
	}

	/**
	 * Deletes the record stored under the bare form name, which is the active-filter record read
	 * by getCurrentFilterDescriptor. A missing record is not an error.
	 */
	public void desactiveFilter(String formName, int codUsuario) throws FilterException {
		try {
			this.getDataSource().removeFilter(formName,codUsuario);
		}
		catch (FinderException ignored){			
		}
		catch (Exception e){
			throw new FilterException("Erro ao desativar filtro corrente.",e);
		}
	}

	/**
	 * Loads the saved filter first, so an unknown index fails with "Filtro não encontrado." before
	 * anything is written. Then it stores a descriptor with that index and the filter's name as
	 * the active filter.
	 */
	public void makeActive(String formName, int filterIndex,int codUsuario) throws FilterException {
		Filter newActiveFilter = this.getFilter(formName,filterIndex, codUsuario);
		FilterDescriptor descriptor = new FilterDescriptor();
		descriptor.setFilterIndex(filterIndex);
		descriptor.setFilterName(newActiveFilter.getName());
		this.setCurrentFilterDescriptor(formName,codUsuario,descriptor);
	}

	/**
	 * Removes the saved record by form ID and evicts its compiled filter; the active-filter record
	 * is not touched here.
	 */
	public void removeFilter(String formName, int filterIndex, int codUsuario) throws FilterException{
		try {
			String formID = this.buildFormID(formName, filterIndex);
			this.getDataSource().removeFilter(formID, codUsuario);
			String cacheID = buildCacheID(formID, codUsuario);
			this.removeFromCache(cacheID);
		}
		catch (FinderException e){
			throw new FilterException("Tentativa de remover um filtro que não existe.",e);
		}
		catch (Exception e){
			throw new FilterException("Erro ao remover filtro.",e);			
		}
	}

	/**
	 * Returns the text after the last dot, e.g. "x.y.OrderBean" gives "OrderBean". A name with no
	 * dot is returned whole.
	 */
	private String getClassNameOnly(String fullClassName){
		int dotIndex = fullClassName.lastIndexOf('.');
		String className = fullClassName;
		if (dotIndex > -1){
			className = className.substring(dotIndex+1);
		}
		return className;
	}
	
	/**
	 * A FilterException from the data source is rethrown unchanged; other failures are wrapped.
	 */
	private void setCurrentFilterDescriptor(String formName, int codUsuario, FilterDescriptor descriptor) throws FilterException {
		try {
			getDataSource().setCurrentFilter(formName,codUsuario,descriptor);
		}  
		catch (FilterException e){
			throw e;
		}
		catch (Exception e){
			throw new FilterException("Erro ao definir filtro corrente.",e);
		}
	}
	
	private CompiledFilter getFromCache(String cacheID){
		return (CompiledFilter)compiledCache.get(cacheID);
	}
	
	/**
	 * Parses the text after the first colon, so "orders:0012" gives 12. A missing colon, a
	 * non-numeric tail or a negative value each raise a FilterException. The inner catch rethrows
	 * these so the generic handler does not rewrap their specific messages.
	 */
	private int getIndexFromFormID(String formID)  throws FilterException{
		int separatorIndex = formID.indexOf(':');
		int result = 0;
		if (separatorIndex == -1) throw new FilterException("Identificador de formulário inválido no banco de dados: "+formID);
		else {
			try {
				String strIndex = formID.substring(separatorIndex+1);
				result = Integer.parseInt(strIndex);
				if (result < 0 ) {
					throw new FilterException("Indice de filtro com valor inválido: "+formID);
				}
			}
			catch (FilterException e){
				throw(e);
			}
			catch (Exception e) {
				throw new FilterException("Erro ao montar índice de filtro: "+formID,e);
			}
		}
		return result;	
	}
	
	private void addToCache(String cacheID, CompiledFilter filter){
		compiledCache.put(cacheID, filter);
	}
	
	/**
	 * Plain concatenation, e.g. form ID "orders:0012" and user 7 give "orders:00127".
	 */
	private String buildCacheID(String formID, int codUsuario){
		return formID+codUsuario;
	}
	
	/**
	 * Returns the cached compiled filter for this form ID and user. On a miss, it loads the saved
	 * filter, compiles its expression and caches the result. A filter that fails to load or
	 * compile is not cached, so the next call tries again.
	 */
	private CompiledFilter buildCompiledFilter(String formName, int filterIndex, int codUsuario) throws CompileException,FilterException{
		String formID = this.buildFormID(formName, filterIndex);
		String cacheID = this.buildCacheID(formID, codUsuario);
		CompiledFilter compiledFilter = this.getFromCache(cacheID);
		if (compiledFilter == null){
			Filter filter = this.getFilter(formName, filterIndex, codUsuario);
			FilterCompiler compiler = this.buildFilterCompiler(formName,filter.getExpression());
			compiledFilter = compiler.buildFilter();
			this.addToCache(cacheID, compiledFilter);
		}
		return compiledFilter;
	}

	/**
	 * Does the same form and entity lookup as getFilterEntity, but the entity must be a
	 * FilterEntityImpl, because the compiler takes it together with the Form.
	 */
	private FilterCompiler buildFilterCompiler(String formName,String expression) throws CompileException, FilterException{
		Form form = (Form) forms.get(formName);
		if (form == null) throw new FilterException("Form '"+formName+"' indefinido nas configurações de filtros.");		
		FilterEntityImpl filterEntity = (FilterEntityImpl) entities.get(form.getEntityName());
		if (filterEntity == null) throw new FilterException("Entidade '"+form.getEntityName()+"' indefinida nas configurações de filtros.");
		return new FilterCompiler(expression,filterEntity,form); 
	}
	
	/**
	 * Form name, a colon, then the index as StringUtils.stringZero renders it with length argument
	 * 4; getIndexFromFormID parses it back.
	 */
	private String buildFormID(String formName, int filterIndex){
		StringBuffer filterID = new StringBuffer(formName);
		filterID.append(':');
		filterID.append(StringUtils.stringZero(new Integer(filterIndex),4));
		return filterID.toString();
	}

	/**
	 * Runs the SQL through the entity's bean by reflection: beanName plus "LocalHome" and "Local"
	 * name the home and component interfaces, and the home is looked up as "ejb/" plus the bean's
	 * simple class name plus "Local". findByCriteria must be declared on the home interface
	 * itself, because getDeclaredMethod ignores inherited methods. Each result becomes a GenericVO
	 * with its lookup fields populated, and any failure is wrapped with ExceptionNavigator's first
	 * non-empty message.
	 */
	private Collection buildResult(String formName, String sqlExpression) throws CompileException, FilterException{
		Collection voList = new ArrayList();
		Collection ejbList = null;
		Form form = (Form) forms.get(formName);
		if (form == null) throw new FilterException("Form '"+formName+"' indefinido nas configurações de filtros.");
		FilterEntityImpl filterEntity = (FilterEntityImpl) entities.get(form.getEntityName());
		if (filterEntity == null) throw new FilterException("Entidade '"+form.getEntityName()+"' indefinida nas configurações de filtros.");
		try {
			Class localHomeClazz = Class.forName(filterEntity.getBeanName()+"LocalHome");
			Class localObjClazz = Class.forName(filterEntity.getBeanName()+"Local");
			Object localHomeObj = ServiceLocator.getHome("ejb/"+this.getClassNameOnly(filterEntity.getBeanName())+"Local",localHomeClazz);
			Method findMethod = localHomeClazz.getDeclaredMethod("findByCriteria", new Class[]{ String.class });
			Method getVOMethod = localObjClazz.getMethod("getValueObject",null);
			ejbList = (Collection)findMethod.invoke(localHomeObj, new Object[] { sqlExpression });
			Iterator ite = ejbList.iterator();
			while (ite.hasNext()) {
				Object ejbObj = ite.next();
				GenericVO vo = (GenericVO)getVOMethod.invoke(ejbObj,null);
				vo.populateLookupFields();
				voList.add(vo);
			}
		}
		catch (Exception e){
			throw new FilterException("Erro ao aplicar filtro: "+ExceptionNavigator.getFirstNotEmptyMessage(e),e);
		}
		return voList;
	}

	/**
	 * Reverses the storage format: Base64 text is decoded to bytes, which are then read as one
	 * serialized Java object.
	 */
	private Object deSerializeObject(String string) throws Exception{	
		ByteArrayInputStream in = new ByteArrayInputStream(Base64Impl.decode(string));
		ObjectInputStream oin = new ObjectInputStream(in);
		return oin.readObject();
	}

	/**
	 * Must run before any lookup, because it fills forms, entities and dataSourceName, which the
	 * other methods depend on.
	 */
	private void loadResources(InputStream in) throws Exception{
		FilterDefinitionParser parser = new FilterDefinitionParser();
		parser.parse(in);
		entities = parser.getEntities();
		forms = parser.getForms();
		dataSourceName = parser.getDatasourceName();
	}
	
	/**
	 * Instantiates the configured class through the context class loader with its no-argument
	 * constructor, then keeps that one instance.
	 */
	private FilterDataSource getDataSource() throws Exception{
		if (dataSource == null) {
			dataSource = (FilterDataSource)ClasspathUtils.getClassFromContextClassLoader(dataSourceName).newInstance();
		}
		return dataSource;
	}
	
	/**
	 * Returns the evicted entry, which callers ignore. Removing an absent key does nothing.
	 */
	private CompiledFilter removeFromCache(String cacheID){
		return (CompiledFilter)compiledCache.remove(cacheID);
	}

}
