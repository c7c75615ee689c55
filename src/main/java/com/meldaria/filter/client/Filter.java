package com.meldaria.filter.client;

import java.io.Serializable;

/** Modela um filtro e cada uma de suas propriedades.
  */
public class Filter implements Serializable{

  /**
   * Holds the same expression syntax that users type for saved filters. It stays null until
   * setExpression is called.
   */
  private String expression;
  private String name;
 
  /** Coonstrutor padrão.
    * 
    * @param name O apelido para o filtro.
    */
  public Filter(String name){
    // The name works as the filter's alias. The expression is set separately.
    this.name = name;
  }
 
  /** Cria uma nova versão do filtro, assumindo a expressão recebida.
   *  
   *  Essa expressão deve seguir a mesma declaração usada pelos 
   *  filtros cadastrados pelos usuário.
   */
  public void setExpression(String expression){
    this.expression = expression;
  }
  	
  /** Retorna uma expressão equivalente ao filtro.
   * 
   * @return Expressão equivalente ao filtro.
   */
  public String getExpression(){
    return this.expression;
  }
  
  /** Retorna o apelido do filtro
    * 
    * @return O apelido;
    */
  public String getName(){
    return name;
  }
}
