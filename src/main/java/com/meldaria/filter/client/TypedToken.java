package com.meldaria.filter.client;

/** Um token da expressão e o seu tipo: 0 padrão, 1 campo, 2 operador, 3 literal string, 4 variável, 5 conjunto.
  */
class TypedToken{

  private String token;
  private int type;

  /**
   * The type is stored as given, and nothing limits it to the codes 0 to 5.
   */
  TypedToken(String token, int type){
    this.token = token;
    this.type = type;
  }

  public String getToken(){
    return token;
  }

  public int getType(){
    return type;
  }
}
