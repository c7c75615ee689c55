/*
 * Describes a filter operator by mnemonic, replacement text and a type code from the constants
 * below; CompiledFilter accepts variables only for the COMPARATION and BUILD_IN types.
 */
package com.meldaria.filter.compiler;

import java.io.Serializable;

public class Operator implements Serializable {
	public static final int COMPARATION = 0;
	public static final int LOGICAL     = 1;
	public static final int BUILD_IN    = 2;
	public static final int NO_OPERAND  = 3;
	public static final int SET			= 4;

	/**
	 * Ready-made equality operator: the mnemonic IGUAL renders as =.
	 */
	public static final Operator EQUALS_OPERATOR = new Operator("IGUAL", "=", COMPARATION);
	private String mnemonic;
	private String replaceString;
	private int operatorType;

	public Operator(String mnemonic, String replaceString, int operatorType) {
		this.mnemonic = mnemonic;
		this.replaceString = replaceString;
		this.operatorType = operatorType;
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public int getOperatorType() {
		return operatorType;
	}

	public String getReplaceString() {
		return replaceString;
	}
}
