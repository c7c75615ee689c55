/*
 * Turns a stored filter expression into SQL condition text. buildFilterSQL copies the expression
 * and fills each <VARIABLE> placeholder in order from a positional value list, with each value
 * typed by the matching FilterVariableEntryImpl. It then appends an AND group built from named
 * form values, using the FormVariable map given to setFormVariables. Values are rendered by
 * property type: strings have their single quotes doubled, numbers go through BigDecimal, and
 * dd/MM/yyyy dates become quoted dd-MM-yyyy. A value that does not fit its type or operator raises
 * CompileException.
 */
package com.meldaria.filter.compiler;

import com.meldaria.filter.client.EntityProperty;
import com.meldaria.filter.helper.FormVariable;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class CompiledFilter implements Serializable{
	
	private ArrayList filterVariables;
	/**
	 * Maps form variable names to FormVariable; it must be set before buildFilterSQL gets
	 * non-empty form values, since resolveFormVariables looks names up here.
	 */
	private HashMap formVariables;
	private String expression;
	
	public CompiledFilter(String expression, ArrayList filterVariables) {
		this.expression = expression;
		this.filterVariables = filterVariables;
	}
	
	public String getExpression() {
		return expression;
	}

	public ArrayList getFilterVariables(){
		return filterVariables;
	}

	public void setFormVariables(HashMap list) {
		formVariables = list;
	}

	public HashMap getFormVariables() {
		return formVariables;
	}
	
	public String buildFilterSQL(ArrayList inputFilterVariables, HashMap inputFormVariables) throws CompileException {
		StringBuffer outBuffer = new StringBuffer(expression);
		// Placeholders are filled before form clauses are appended, so form text is never searched
		// for <VARIABLE>.
		resolveFilterVariables(outBuffer, inputFilterVariables);
		resolveFormVariables(outBuffer, inputFormVariables);
		return outBuffer.toString();
	}
	
	public boolean hasVariables() {
		return filterVariables.size() > 0;
	}
	
	/**
	 * Unlike buildVariableRValue, no operator check is made and strings are always quoted; the
	 * caller only passes non-empty values.
	 */
	private String buildFormVariableRValue(EntityProperty property, String value) throws CompileException
	{
		String result = null;
		String propertyType = property.getType();
		
		// Doubling quotes keeps the value one string literal: it's becomes 'it''s'.
		if(propertyType.equals("string"))
			result = "'" + value.replace("'", "''") + "'";
		else
		if(propertyType.equals("number")) {
			try {
				BigDecimal number = new BigDecimal(value);
				result = number.toString();
			} catch(NumberFormatException e) {
				throw new CompileException("Variável de filtro com tipo inválido para um RValue tipo numerico.");
			}
		} else
		if(propertyType.equals("date")) {
			SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy");
			dFormat.setLenient(false);
			
			try {
				ParsePosition position = new ParsePosition(0);
				Date date = dFormat.parse(value, position);
				// Non-lenient parsing rejects fields such as month 13, and the index check rejects
				// trailing text after a valid date.
				if(date == null || position.getIndex() < value.length())
					throw new ParseException(value, position.getIndex());
				// '' is a literal quote in the pattern, so the output is already a quoted SQL
				// literal.
				dFormat.applyPattern("''dd-MM-yyyy''");
				result = dFormat.format(date);
			} catch(ParseException e) {
				throw new CompileException("Token com tipo inválido para um RValue tipo data.");
			}
		} else
			throw new CompileException("Tipo de propriedade desconhecido: "+propertyType);

		
		return result;
	}
	
	private String buildVariableRValue(EntityProperty property, Operator operator, String value) throws CompileException
	{
		String result=null;
		String propertyType = property.getType();
		
		// No property type accepts an empty value, so null and empty are rejected before the type
		// is looked at.
		if(value == null || value.length()==0)
			throw new CompileException("Variável de filtro nula ou vazia.");
		
		
		if(operator.getOperatorType() == Operator.BUILD_IN || operator.getOperatorType() == Operator.COMPARATION)
		{
			if(propertyType.equals("string"))
			{
				// BUILD_IN strings get their quotes doubled but no surrounding quotes.
				if(operator.getOperatorType()!=Operator.BUILD_IN)
					result = "'" + value.replace("'", "''") + "'";
				else
					result = value.replace("'", "''");
			} else
			if(propertyType.equals("number")) {
				try {
					// BigDecimal normalizes the text: 1e3 becomes 1E+3, and spaces or letters are
					// rejected.
					BigDecimal number = new BigDecimal(value);
					result = number.toString();
				} catch(NumberFormatException e) {
					throw new CompileException("Variável de filtro com tipo inválido para um RValue tipo numerico.");
				}
			} else
			if(propertyType.equals("date")) {
				SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy");
				dFormat.setLenient(false);
				
				try {
					ParsePosition position = new ParsePosition(0);
					Date date = dFormat.parse(value, position);
					if(date == null || position.getIndex() < value.length())
						throw new ParseException(value, position.getIndex());
					dFormat.applyPattern("''dd-MM-yyyy''");
					result = dFormat.format(date);
				} catch(ParseException e) {
					throw new CompileException("Token com tipo inválido para um RValue tipo data.");
				}
			} else
				throw new CompileException("Tipo de propriedade desconhecido: "+propertyType);

		} else
		{
			System.out.println(operator.getMnemonic());
			throw new CompileException("Tipo de operador inválido para variáveis de filtro.");
		}
		
		return result;
	}
	
	/**
	 * Only the first occurrence is replaced, so repeated calls consume placeholders from left to
	 * right.
	 */
	private boolean replaceString(StringBuffer inputBuffer, String toFind, String toReplace)
	{
		int replaceStart = inputBuffer.indexOf(toFind);
		boolean result = false;
		
		if(replaceStart>-1)
		{
			inputBuffer.delete(replaceStart, replaceStart+toFind.length());
			inputBuffer.insert(replaceStart, toReplace);
			result = true;
		}

		return result;
	}
	
	private void resolveFilterVariables(StringBuffer inputBuffer, ArrayList inputFilterVariables) throws CompileException
	{
		if(filterVariables!=null && filterVariables.size()>0)
		{
			// The value list must match the entry list in size; when there are no filter
			// variables, the input list is not needed.
			if(inputFilterVariables!=null && filterVariables.size()==inputFilterVariables.size())
			{
				int size = filterVariables.size();
				
				for(int i=0; i<size; i++)
				{
					FilterVariableEntryImpl varEntry = (FilterVariableEntryImpl) filterVariables.get(i);
					EntityProperty property = varEntry.getProperty();
					
					// Value i fills the i-th placeholder: a string COMPARATION entry with value
					// abc turns A.X = <VARIABLE> into A.X = 'abc'.
					replaceString(inputBuffer, "<VARIABLE>", buildVariableRValue(property, varEntry.getRelatedOperator(), (String) inputFilterVariables.get(i)));
				}
			} else
				throw new CompileException("Dados de variáveis de filtro não fornecidos.");
		}
	}
	
	/**
	 * Writes one clause for each non-empty form value whose name is in formVariables, skips the
	 * rest, and joins the clauses with AND.
	 */
	private void resolveFormVariables(StringBuffer outBuffer, HashMap inputFormVariables) throws CompileException
	{
		StringBuffer buffer = new StringBuffer();
		String variableName, value, rValue;
		int validEntries = 0;
		
		if(inputFormVariables!=null && inputFormVariables.size()>0)
		{
			// Clause order follows HashMap iteration, not declaration order.
			Iterator ite = inputFormVariables.keySet().iterator();
			while(ite.hasNext())
			{
				variableName = (String) ite.next();
				value = (String) inputFormVariables.get(variableName);

				if(value!=null && value.length()>0)
				{
					FormVariable formVariable = (FormVariable) formVariables.get(variableName);
					
					if(formVariable!=null)
					{
						EntityProperty property = formVariable.getEntityProperty();
						
						if(validEntries++>0)
							buffer.append(" AND ");
						
						buffer.append(property.getFullName());
						buffer.append(' ');
						buffer.append(formVariable.getOperator());
						buffer.append(' ');
						
						// With an rvalue template, the quote-doubled value replaces ${var-value}
						// and no type check is made.
						if(formVariable.getRvalue()==null)
						{
							// The value ${empty} leaves the clause ending at the operator.
							if(!value.equals("${empty}"))
								buffer.append(buildFormVariableRValue(property, value));
						} else
						{
							rValue = StringUtils.replaceString(formVariable.getRvalue(),"${var-value}",value.replace("'", "''"));
							buffer.append(rValue);
						}
					}
				}
			}
			
			if(buffer.length()>0)
			{
				// A non-empty expression is parenthesized first: A.X = 1 with clause T.N = 'a'
				// gives (A.X = 1) AND (T.N = 'a').
				if(outBuffer.length()>0)
					outBuffer.insert(0, '(').append(") AND ");
				
				outBuffer.append('(');
				outBuffer.append(buffer.toString());
				outBuffer.append(")");
			}
		}
	}
}
