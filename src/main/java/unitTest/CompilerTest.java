/*
 * Parses a filter definition XML from the classpath, compiles a filter expression against one
 * entity and form from it, then prints the compiled expression, its SQL built with sample variable
 * values, and each filter variable's property and operator. Parsing must run before the entities
 * and forms are read from the parser.
 */
package unitTest;

import com.meldaria.filter.client.EntityProperty;
import com.meldaria.filter.client.FilterCompiler;
import com.meldaria.filter.client.FilterVariableEntry;
import com.meldaria.filter.compiler.CompiledFilter;
import com.meldaria.filter.helper.FilterDefinitionParser;
import com.meldaria.filter.helper.FilterEntityImpl;
import com.meldaria.filter.helper.Form;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CompilerTest {
	
	public static void main(String[] args) {
		Map entities = null;
		Map forms = null;

		FilterDefinitionParser parser = new FilterDefinitionParser();
		// If the resource is missing, getResource returns null and openStream below throws a
		// NullPointerException, which the catch block prints.
		URL filterDefinitionUrl = ClassLoader.getSystemClassLoader().getResource("resources/filter.xml");
		String expression = "(:Item.codExecutante: igual 106) .OU.(:Item.codExecutante: igual 9) .OU.(:Item.codExecutante: igual 86) .OU.(:Item.dataPrevista: diferente 13/08/1974) .E.(:Item.codExecutante: igual 51) .OU.(:Item.codExecutante: igual 52) .E.(:Item.Solucao: contendo 'teste') .E.(:Item.codExecutante: contido-em [30,58,32]) .E.(:Item.dataPrevista: maior-igual 13/08/1974) .E.(:Item.dataPrevista: menor-igual 13/08/1974)";
		
		try {
			parser.parse(filterDefinitionUrl.openStream());
				
			entities = parser
					.getEntities();
			forms = parser.getForms();

			// The entity and form are looked up by key in the maps the parser produced.
			FilterEntityImpl entity = (FilterEntityImpl)entities.get("ItemOS");
			FilterCompiler compiler = new FilterCompiler(expression, entity, (Form)forms.get("OSJ-CON-OS"));
			CompiledFilter filter = compiler.buildFilter();
			
			System.out.println(filter.getExpression());
			HashMap fvars = new HashMap();
			fvars.put("codProduto", "30500");
			fvars.put("datExecucaoVazia", "${empty}");
			// Variable values are supplied as strings keyed by variable name.
			System.out.println(filter.buildFilterSQL(null, fvars));
			
			Iterator ite = filter.getFilterVariables().iterator();
			
			while (ite.hasNext()) {
				FilterVariableEntry entry = (FilterVariableEntry)ite.next();
				EntityProperty property = entry.getProperty();
				String operator = entry.getOperator();
				
				// Each line reads alias.name followed by the operator.
				System.out.print(property.getAlias()+"."+property.getName());
				System.out.print(" ");
				System.out.println(operator);
			}
			
			
		} catch (Exception e) {
			// Any failure during parsing, compiling or printing ends the run here, with only a
			// stack trace.
			e.printStackTrace();
		}
	}
	
	
}
