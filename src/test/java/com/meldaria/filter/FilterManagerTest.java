/*
 * Integration tests for FilterManager, looked up in JNDI under "FilterManager". ServiceHost starts
 * once before all tests and stops after them. Each test saves, activates and applies filters
 * through the manager on form OSJ-CON-OS, and works under its own user code (1 to 5). This keeps
 * the FILTER_CONFIG rows added by one test out of another test's listings.
 */
package com.meldaria.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.meldaria.filter.client.Filter;
import com.meldaria.filter.client.FilterDescriptor;
import com.meldaria.filter.client.FilterException;
import com.meldaria.filter.client.FilterManager;
import com.meldaria.filter.client.FilterVariableEntry;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.ServiceHost;

public class FilterManagerTest {

	/**
	 * The filter definitions map this form to the entity ItemOS, as the first test asserts.
	 */
	private static final String FORM = "OSJ-CON-OS";

	@BeforeClass
	public static void startHost() throws Exception {
		ServiceHost.start();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		ServiceHost.stop();
	}

	/**
	 * Looked up on every call, so a test gets the manager that is bound again after ServiceHost
	 * restarts.
	 */
	private static FilterManager manager() throws Exception {
		return (FilterManager) new InitialContext().lookup("FilterManager");
	}

	/**
	 * Returns the stored descriptor, whose getFilterIndex is the index the data source assigned.
	 */
	private static FilterDescriptor add(int user, String name, String expression) throws Exception {
		Filter filter = new Filter(name);
		filter.setExpression(expression);
		return manager().addFilter(FORM, user, filter);
	}

	/**
	 * Gives "index=name" pairs separated by spaces, such as "1=primeiro 2=segundo". trim drops the
	 * trailing space, and an empty iterator gives "".
	 */
	private static String describe(Iterator descriptors) {
		StringBuffer result = new StringBuffer();
		while (descriptors.hasNext()) {
			FilterDescriptor descriptor = (FilterDescriptor) descriptors.next();
			result.append(descriptor.getFilterIndex()).append('=').append(descriptor.getFilterName()).append(' ');
		}
		return result.toString().trim();
	}

	@Test
	public void startBindsAndStopUnbindsTheManager() throws Exception {
		// Stopping must unbind the name, so the lookup has to fail with NameNotFoundException. The
		// finally block restarts the host for the later tests and for stopHost.
		ServiceHost.stop();
		try {
			manager();
			fail("FilterManager continua no JNDI");
		} catch (NameNotFoundException expected) {
		} finally {
			// start can create the tables again because SHUTDOWN in stop discarded the in-memory
			// database.
			ServiceHost.start();
		}
		assertEquals("ItemOS", manager().getFilterEntity(FORM).getName());
	}

	@Test
	public void savesListsReadsAltersAndRemovesFilters() throws Exception {
		FilterManager manager = manager();
		// User 1 has no saved filters yet, so the two adds get indexes 1 and 2.
		assertEquals(1, add(1, "primeiro", "(:Item.codExecutante: igual 1)").getFilterIndex());
		assertEquals(2, add(1, "segundo", "(:Item.codExecutante: igual 2)").getFilterIndex());
		assertEquals("1=primeiro 2=segundo", describe(manager.getAllFilters(FORM, 1).iterator()));
		assertEquals("(:Item.codExecutante: igual 2)", manager.getFilter(FORM, 2, 1).getExpression());
		manager.alterFilter(FORM, 1, 1, "(:Item.codExecutante: igual 3)");
		assertEquals("(:Item.codExecutante: igual 3)", manager.getFilter(FORM, 1, 1).getExpression());
		// After index 1 is removed, the other filter keeps its number 2.
		manager.removeFilter(FORM, 1, 1);
		assertEquals("2=segundo", describe(manager.getAllFilters(FORM, 1).iterator()));
	}

	@Test
	public void activatesAndDeactivatesAFilter() throws Exception {
		FilterManager manager = manager();
		add(2, "primeiro", "(:Item.codExecutante: igual 1)");
		add(2, "segundo", "(:Item.codExecutante: igual 2)");
		// The arguments are form, filter index and user, so filter 2 ("segundo") of user 2 becomes
		// active.
		manager.makeActive(FORM, 2, 2);
		// The single descriptor is wrapped in a list so describe can format it.
		assertEquals("2=segundo", describe(Arrays.asList(manager.getCurrentFilterDescriptor(FORM, 2)).iterator()));
		manager.desactiveFilter(FORM, 2);
		assertNull(manager.getCurrentFilterDescriptor(FORM, 2));
	}

	@Test
	public void listsTheVariablesOfTheActiveFilter() throws Exception {
		// Only the "?" condition becomes a variable entry. The fixed "igual 5" condition does not,
		// and the operator comes back upper-cased as CONTENDO.
		add(3, "variavel", "(:Item.solucao: contendo ?) .E.(:Item.codProduto: igual 5)");
		manager().makeActive(FORM, 1, 3);
		FilterVariableEntry entry = (FilterVariableEntry) manager().getCurrentFilterVariables(FORM, 3).iterator().next();
		assertEquals("Item.solucao CONTENDO", entry.getProperty().getDisplayName() + " " + entry.getOperator());
	}

	@Test
	public void appliesTheActiveFilterThroughTheEntityBean() throws Exception {
		// Rows for the test below. The filter is codExecutante = 106 (the variable) OR
		// codExecutante = 9, and the form adds COD_PRODUTO = 5 AND DAT_EXECUCAO IS NULL. Row 2
		// fails on product 6 and row 4 fails on its execution date, so items 1 and 3 remain, with
		// names read from EXECUTANTE.
		try (Connection con = ((DataSource) new InitialContext().lookup("java:/FilterDS")).getConnection();
				Statement st = con.createStatement()) {
			st.execute("INSERT INTO EXECUTANTE VALUES (106, 'Fulano')");
			st.execute("INSERT INTO EXECUTANTE VALUES (9, 'Beltrano')");
			st.execute("INSERT INTO ITEM_OS VALUES (1, 106, DATE '2026-03-01', 'troca', 5, NULL)");
			st.execute("INSERT INTO ITEM_OS VALUES (2, 106, DATE '2026-03-01', 'troca', 6, NULL)");
			st.execute("INSERT INTO ITEM_OS VALUES (3, 9, DATE '2025-03-01', 'ajuste', 5, NULL)");
			st.execute("INSERT INTO ITEM_OS VALUES (4, 106, DATE '2026-03-01', 'troca', 5, DATE '2026-03-02')");
		}
		FilterManager manager = manager();
		add(4, "executantes", "(:Item.codExecutante: igual ?) .OU.(:Item.codExecutante: igual 9)");
		manager.makeActive(FORM, 1, 4);
		// Fixed form criteria: "${empty}" turns datExecucaoVazia into an IS NULL test.
		HashMap fixed = new HashMap();
		fixed.put("codProduto", "5");
		fixed.put("datExecucaoVazia", "${empty}");
		ArrayList values = new ArrayList(Arrays.asList("106"));
		assertEquals("[ItemOS[codItem=1, codExecutante=106, nomeExecutante=Fulano, codProduto=5, dataPrevista=2026-03-01, datExecucao=null, solucao=troca], "
				+ "ItemOS[codItem=3, codExecutante=9, nomeExecutante=Beltrano, codProduto=5, dataPrevista=2025-03-01, datExecucao=null, solucao=ajuste]]",
				manager.applyFilter(FORM, 4, fixed, values).toString());

		// Now dataPrevista >= 01/01/2026 AND codExecutante = 106. Item 3 (2025) drops out, item 4
		// still fails on its execution date, and only item 1 is left.
		manager.alterFilter(FORM, 1, 4, "(:Item.dataPrevista: maior-igual 01/01/2026) .E.(:Item.codExecutante: igual ?)");
		assertEquals("[1]", codItems(manager.applyFilter(FORM, 4, fixed, values)));
	}

	/**
	 * Reduces each "ItemOS[codItem=N, ...]" to N, so a one-item list prints as "[1]". The match
	 * stops at the first ']', which the ItemOS text only has at its end.
	 */
	private static String codItems(java.util.Collection items) {
		return items.toString().replaceAll("ItemOS\\[codItem=(\\d+)[^\\]]*\\]", "$1");
	}

	@Test
	public void reportsUnknownFormsMissingFiltersAndUnspecificFilters() throws Exception {
		FilterManager manager = manager();
		String[] expected = {
			"Form 'OSJ-XXX' indefinido nas configurações de filtros.",
			"Filtro não encontrado.",
			"Tentativa de remover um filtro que não existe.",
			"Filtro pouco específico."
		};
		// Each case must throw FilterException with the matching message. User 5 has no saved or
		// active filter, so cases 1 to 3 fail for lack of data.
		for (int i = 0; i < expected.length; i++) {
			try {
				switch (i) {
					case 0: manager.getFilterEntity("OSJ-XXX"); break;
					case 1: manager.getFilter(FORM, 99, 5); break;
					case 2: manager.removeFilter(FORM, 99, 5); break;
					default: manager.applyFilter(FORM, 5, new HashMap(), new ArrayList());
				}
				// Reached only when the call did not throw.
				fail("Sem erro: " + expected[i]);
			} catch (FilterException e) {
				assertEquals(expected[i], e.getMessage());
			}
		}
	}
}
