/*
 * MBean that creates the filter manager at start and publishes it in JNDI. start reads
 * resources/filter.xml through FilterManagerImpl's class loader, builds a FilterManagerImpl from
 * it and binds it under the name given to setJndiName, so that setter must be called first. stop
 * unbinds the same name.
 */
package com.meldaria.filter;

import com.meldaria.filter.client.FilterManager;

import java.net.URL;

import javax.naming.InitialContext;

public class FilterEngine implements FilterEngineMBean {

	private String jndiName;
	private InitialContext jndiContext;
	
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public void start() throws Exception {
		System.out.println("Inicializando MBean FilterManager...");
		FilterManager manager;
		try {
			// getResource returns null when the file is absent, so openStream then throws; the
			// catch logs the error and rethrows it, which fails the start.
			URL filterDefinitionUrl = FilterManagerImpl.class.getClassLoader().getResource("resources/filter.xml");
			manager = new FilterManagerImpl(filterDefinitionUrl.openStream());
			jndiContext = new InitialContext();
			jndiContext.bind(jndiName,manager);
			System.out.println("Registrado instancia de FilterManager, nome JNDI:"+jndiName);
		}
		catch (Exception e){
			e.printStackTrace();
			System.out.println("Erro ao registrar FilterManager:"+e.getMessage());
			throw e;
		}
	}

	public void stop() throws Exception {
		System.out.println("Finalizando MBean FilterManager...");
		try {
			// Unbind failures are only logged so that shutdown continues; this includes a stop
			// before start created the context.
			jndiContext.unbind(jndiName);
			System.out.println("Registro de FilterManager retirado do JNDI Server");
		}
		catch (Exception e){
			System.out.println("Erro ao retirar registro de FilterManager:"+e.getMessage());
		}		
	}

}
