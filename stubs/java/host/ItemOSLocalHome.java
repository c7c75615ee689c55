// Stand-in for the application's ItemOS entity bean home, which the application server would
// provide: findByCriteria runs the criteria that the filter engine built against ITEM_OS.
package host;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

public class ItemOSLocalHome {

	public Collection findByCriteria(String criteria) throws Exception {
		ArrayList result = new ArrayList();
		try (Connection con = ServiceHost.getConnection(); Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT COD_ITEM, COD_EXECUTANTE, DATA_PREVISTA, SOLUCAO, COD_PRODUTO, DAT_EXECUCAO FROM ITEM_OS WHERE "
					+ criteria + " ORDER BY COD_ITEM");
			while (rs.next())
				result.add(new ItemOSLocal(rs));
		}
		return result;
	}
}
