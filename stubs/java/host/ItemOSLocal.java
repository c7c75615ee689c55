// Stand-in for the application's ItemOS entity bean and its value object: one ITEM_OS row, with
// the executor's name read from EXECUTANTE as a lookup field.
package host;

import com.meldaria.dao.client.vo.GenericVO;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ItemOSLocal extends GenericVO {

	private int codItem;
	private Integer codExecutante;
	private Date dataPrevista;
	private String solucao;
	private Integer codProduto;
	private Date datExecucao;
	private String nomeExecutante;

	ItemOSLocal(ResultSet rs) throws Exception {
		codItem = rs.getInt("COD_ITEM");
		codExecutante = rs.getObject("COD_EXECUTANTE", Integer.class);
		dataPrevista = rs.getDate("DATA_PREVISTA");
		solucao = rs.getString("SOLUCAO");
		codProduto = rs.getObject("COD_PRODUTO", Integer.class);
		datExecucao = rs.getDate("DAT_EXECUCAO");
	}

	public GenericVO getValueObject() {
		return this;
	}

	public void populateLookupFields() throws Exception {
		try (Connection con = ServiceHost.getConnection();
				PreparedStatement st = con.prepareStatement("SELECT NOME FROM EXECUTANTE WHERE COD_EXECUTANTE = ?")) {
			st.setObject(1, codExecutante);
			ResultSet rs = st.executeQuery();
			nomeExecutante = rs.next() ? rs.getString(1) : null;
		}
	}

	public String toString() {
		return "ItemOS[codItem=" + codItem + ", codExecutante=" + codExecutante + ", nomeExecutante=" + nomeExecutante
				+ ", codProduto=" + codProduto + ", dataPrevista=" + dataPrevista + ", datExecucao=" + datExecucao + ", solucao=" + solucao + "]";
	}
}
