package com.meldaria.filter.client;

import com.meldaria.filter.compiler.Operator;

/** Uma ocorrência de operador na expressão; ordenada pela sua posição no texto.
  */
class OperatorOcorrence implements Comparable{

  private Operator operator;
  private int sequence;

  OperatorOcorrence(Operator operator){
    this.operator = operator;
  }

  public void setSequence(int sequence){
    this.sequence = sequence;
  }

  public Operator getOperator(){
    return operator;
  }

  /**
   * Orders by sequence alone. Sequence stays 0 until setSequence is called, so unset occurrences
   * compare equal. Any other type fails the cast.
   */
  public int compareTo(Object other){
    return Integer.compare(sequence, ((OperatorOcorrence) other).sequence);
  }
}
