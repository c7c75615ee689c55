// Stand-in for the application server that hosts the filter engine: it binds an HSQLDB DataSource
// at java:/FilterDS, creates the filter schema and the application's ITEM_OS and EXECUTANTE tables,
// binds the ItemOS entity bean home and starts the FilterEngine MBean through JMX.
package host;

import com.meldaria.filter.FilterEngine;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;

public class ServiceHost {

	private static final String[] APPLICATION_TABLES = {
		"CREATE TABLE EXECUTANTE (COD_EXECUTANTE NUMBER(10) PRIMARY KEY, NOME VARCHAR2(100))",
		"CREATE TABLE ITEM_OS (COD_ITEM NUMBER(10) PRIMARY KEY, COD_EXECUTANTE NUMBER(10), DATA_PREVISTA DATE, SOLUCAO VARCHAR2(200), COD_PRODUTO NUMBER(10), DAT_EXECUCAO DATE)"
	};

	private static ObjectName engineName() throws Exception {
		return new ObjectName("meldaria:service=FilterEngine");
	}

	static Connection getConnection() throws Exception {
		return ((DataSource) new InitialContext().lookup("java:/FilterDS")).getConnection();
	}

	public static void start() throws Exception {
		JDBCDataSource dataSource = new JDBCDataSource();
		dataSource.setUrl("jdbc:hsqldb:mem:filter;sql.syntax_ora=true");
		dataSource.setUser("SA");
		dataSource.setPassword("");
		InitialContext context = new InitialContext();
		context.rebind("java:/FilterDS", dataSource);
		try (InputStream in = ServiceHost.class.getClassLoader().getResourceAsStream("resources/filter-schema.sql");
				Connection con = getConnection(); Statement st = con.createStatement()) {
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";"))
				if (sql.trim().length() > 0)
					st.execute(sql);
			for (String sql : APPLICATION_TABLES)
				st.execute(sql);
		}
		context.rebind("ejb/ItemOSLocal", new ItemOSLocalHome());

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.registerMBean(new FilterEngine(), engineName());
		server.setAttribute(engineName(), new Attribute("JndiName", "FilterManager"));
		server.invoke(engineName(), "start", null, null);
	}

	/** Stops the engine and the database; the in-memory data is lost, as on a real server's restart. */
	public static void stop() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.invoke(engineName(), "stop", null, null);
		server.unregisterMBean(engineName());
		try (Connection con = getConnection(); Statement st = con.createStatement()) {
			st.execute("SHUTDOWN");
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Servidor iniciado; Enter para parar.");
		System.in.read();
		stop();
	}
}
