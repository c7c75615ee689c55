/*
 * Stores a user's saved and active filters in FILTER_CONFIG over JDBC, taking a new connection
 * from the JNDI DataSource java:/FilterDS for every statement. Each filter object is written to
 * CONF with Java serialization and then Base64, and read back the reverse way. addFilter reads the
 * user's saved rows to choose the next index, and then inserts under a key built by buildFormID.
 * setCurrentFilter replaces the active row with a delete followed by an insert, which run on
 * separate connections.
 */
package com.meldaria.filter;

import com.meldaria.filter.client.Filter;
import com.meldaria.filter.client.FilterDescriptor;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/** Guarda os filtros na tabela FILTER_CONFIG: um filtro salvo na linha "<form>:<índice>",
  * o filtro ativo na linha "<form>"; CONF traz o objeto serializado em Base64.
  */
public class FilterDataSourceImpl implements FilterDataSource {

	/**
	 * The DataSource is looked up again on each call, and every caller closes the returned
	 * connection through try-with-resources.
	 */
	private Connection getConnection() throws Exception {
		return ((DataSource) new InitialContext().lookup("java:/FilterDS")).getConnection();
	}

	/**
	 * Returns the index that was assigned: one above the highest index saved, or 1 when the user
	 * has no saved filter for the form.
	 */
	public int addFilter(String formName, int codUsuario, Filter filter) throws Exception {
		int nextIndex = 1;
		Collection filters = findByFormAndUser(formName, codUsuario);
		for (Object config : filters) {
			String form = ((FilterConfig) config).getForm();
			// The index is the text after the last colon, so rows "F:0001" and "F:0003" give
			// max(1, 2, 4) = 4. The gap left at index 2 is not reused.
			nextIndex = Math.max(nextIndex, Integer.parseInt(form.substring(form.lastIndexOf(':') + 1)) + 1);
		}
		insert(buildFormID(formName, nextIndex), codUsuario, filter);
		return nextIndex;
	}

	/**
	 * Only the expression of the stored Filter changes. A map without the "expression" key passes
	 * null to setExpression.
	 */
	public void alterFilter(String formName, int filterIndex, int codUsuario, Map filterData) throws Exception {
		String formID = buildFormID(formName, filterIndex);
		// findByPrimaryKey throws ObjectNotFoundException when the row is missing, so the UPDATE
		// below only runs for an existing row. CONF must hold a serialized Filter for the cast to
		// succeed.
		Filter filter = (Filter) deSerializeObject(findByPrimaryKey(formID, codUsuario).getConf());
		filter.setExpression((String) filterData.get("expression"));
		try (Connection con = getConnection();
				PreparedStatement st = con.prepareStatement("UPDATE FILTER_CONFIG SET CONF = ? WHERE FORM = ? AND COD_USUARIO = ?")) {
			st.setString(1, serializeObject(filter));
			st.setString(2, formID);
			st.setInt(3, codUsuario);
			st.executeUpdate();
		}
	}

	/**
	 * The pattern "<form>:%" matches the indexed saved rows, which come back ordered by FORM. The
	 * active row has no ":" suffix, so it is left out.
	 */
	public Collection findByFormAndUser(String formName, int codUsuario) throws Exception {
		return select("FORM LIKE ?", formName + ":%", codUsuario);
	}

	/**
	 * Despite the parameter name, this takes the full key, which is an indexed id for saved
	 * filters. Only the first row is returned.
	 */
	public FilterConfig findByPrimaryKey(String formName, int codUsuario) throws Exception {
		ArrayList result = select("FORM = ?", formName, codUsuario);
		if (result.isEmpty())
			throw new ObjectNotFoundException("Filtro '" + formName + "' não encontrado para o usuário " + codUsuario + ".");
		return (FilterConfig) result.get(0);
	}

	/**
	 * The delete count is ignored, so this also works when no filter is active. The insert stores
	 * the descriptor, not the Filter.
	 */
	public void setCurrentFilter(String formName, int codUsuario, FilterDescriptor filterDescriptor) throws Exception {
		delete(formName, codUsuario);
		insert(formName, codUsuario, filterDescriptor);
	}

	/**
	 * Takes the full key, and turns a delete that matched zero rows into ObjectNotFoundException.
	 */
	public void removeFilter(String formName, int codUsuario) throws Exception {
		if (delete(formName, codUsuario) == 0)
			throw new ObjectNotFoundException("Filtro '" + formName + "' não encontrado para o usuário " + codUsuario + ".");
	}

	private String buildFormID(String formName, int filterIndex) {
		// The index goes through stringZero with length 4, so ("OSJ-CON-OS", 2) is meant to give
		// "OSJ-CON-OS:0002".
		return formName + ':' + StringUtils.stringZero(Integer.valueOf(filterIndex), 4);
	}

	/**
	 * formCondition is SQL text spliced into the statement. Callers here pass only "FORM = ?" or
	 * "FORM LIKE ?", and form fills that one placeholder. No match gives an empty list.
	 */
	private ArrayList select(String formCondition, String form, int codUsuario) throws Exception {
		ArrayList result = new ArrayList();
		try (Connection con = getConnection();
				PreparedStatement st = con.prepareStatement("SELECT FORM, CONF FROM FILTER_CONFIG WHERE " + formCondition + " AND COD_USUARIO = ? ORDER BY FORM")) {
			st.setString(1, form);
			st.setInt(2, codUsuario);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				result.add(new FilterConfig(rs.getString(1), rs.getString(2)));
		}
		return result;
	}

	private void insert(String form, int codUsuario, Object conf) throws Exception {
		try (Connection con = getConnection();
				PreparedStatement st = con.prepareStatement("INSERT INTO FILTER_CONFIG (FORM, COD_USUARIO, CONF) VALUES (?, ?, ?)")) {
			st.setString(1, form);
			st.setInt(2, codUsuario);
			st.setString(3, serializeObject(conf));
			st.executeUpdate();
		}
	}

	/**
	 * Returns the number of rows deleted, which removeFilter checks.
	 */
	private int delete(String form, int codUsuario) throws Exception {
		try (Connection con = getConnection();
				PreparedStatement st = con.prepareStatement("DELETE FROM FILTER_CONFIG WHERE FORM = ? AND COD_USUARIO = ?")) {
			st.setString(1, form);
			st.setInt(2, codUsuario);
			return st.executeUpdate();
		}
	}

	private String serializeObject(Object object) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(object);
		// Closing the stream flushes its buffered bytes into out, so toByteArray must come after
		// it.
		oout.close();
		return Base64Impl.encode(out.toByteArray());
	}

	private Object deSerializeObject(String string) throws Exception {
		return new ObjectInputStream(new ByteArrayInputStream(Base64Impl.decode(string))).readObject();
	}
}
