/*
 * Reads a filter definition XML document with SAX and builds entities with their tables and
 * properties, plus forms with their form variables. Nesting is tracked only through the
 * last-opened entity, table and form, so each child element attaches to the parent that most
 * recently started before it and must come after its parent's start tag. Entities and forms are
 * stored by name in sorted maps, where a repeated name replaces the earlier one. The maps are not
 * cleared between parse calls, so one instance accumulates results.
 */
package com.meldaria.filter.helper;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FilterDefinitionParser extends DefaultHandler {

	private EntityTableImpl currentTable;
	private FilterEntityImpl currentEntity;
	private Form currentForm;
	private TreeMap entities = new TreeMap();
	private TreeMap forms = new TreeMap();
	private String datasourceName;

	public Map getEntities() {
		return entities;
	}

	public Map getForms(){
		return forms;
	}
	
	public void parse(InputStream in) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// external entities and DTDs are not resolved
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		// The parser object is its own content and error handler, so startElement fills this
		// instance's fields during parse.
		xmlReader.setContentHandler(this);
		xmlReader.setErrorHandler(this);
		InputSource inSource = new InputSource(in);
		xmlReader.parse(inSource);
	}

	public synchronized void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException 
	{
		if(qName.equals("filter-definition"))
			datasourceName = atts.getValue("name");
		else
		if(qName.equals("entity"))
		{
			currentEntity = new FilterEntityImpl(atts.getValue("name"), atts.getValue("bean"), atts.getValue("value-object"));
			entities.put(currentEntity.getName(), currentEntity);
		}
		else if (qName.equals("table")) 
		{
			currentTable = new EntityTableImpl(atts.getValue("name"), atts.getValue("alias"));
			currentEntity.addTable(currentTable);
		}
		else if (qName.equals("property")) 
		{
			// Each property copies the current table's name and alias, which EntityPropertyImpl
			// uses for its qualified name and display name.
			EntityPropertyImpl eprop = new EntityPropertyImpl(atts.getValue("name"), atts.getValue("column"), atts.getValue("type"), currentTable.getName(), currentTable.getAlias());
			currentTable.addEntityProperty(eprop);
		}
		else if(qName.equals("form")) {
			currentForm = new Form(atts.getValue("name"), atts.getValue("entity"));
			forms.put(currentForm.getName(),currentForm);
		}
		else if(qName.equals("form-variable")) {
			FormVariable fvar = new FormVariable(atts.getValue("name"), atts.getValue("refers"), atts.getValue("operator"), atts.getValue("rvalue"));
			currentForm.addFormVariable(fvar);
		}
	}

	public String getDatasourceName() {
		return datasourceName;
	}
}
