package com.meldaria.filter.client;

/** Erro ao processar, armazenar ou aplicar um filtro.
  */
public class FilterException extends Exception{

  public FilterException(String message){
    super(message);
  }

  /**
   * The cause is kept so the original error can still be reached through getCause.
   */
  public FilterException(String message, Throwable cause){
    super(message, cause);
  }
}
