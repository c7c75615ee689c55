package com.meldaria.filter.compiler;

/** Erro de compilação de uma expressão de filtro.
  */
public class CompileException extends Exception {

	/**
	 * Tests compare this message verbatim, so its wording is part of what callers see.
	 */
	public CompileException(String message) {
		super(message);
	}
}
