package com.meldaria.filter.client;

import java.io.Serializable;

/** Modela uma propriedade na descrição de órgão.
  */
public interface EntityProperty extends Serializable{

  /** Retorna o apelido utilizado para referenciar a propriedade à partir da expresão do filtro.
    * 
    * @return O apelido;
    */
  public String getAlias();

  /** Retorna o nome da propriedade.
    *
    * @return O nome da propriedade.
    */
  public String getName();

  /** Retorna o nome de apresentação da propriedade. Normalmente esse nome será utilizado para identificação em rótulos de campos, botões de um formulário, mensagens de erro, etc..
    *
    * @return O nome de apresentação.
    */
  public String getDisplayName();

  /** Retorna o nome completo para a propriedade "alias.nome". Esse nome será utilizado para o encontro entre a expressão do filtro e a entidade à partir do banco de dados.
    * 
    * @return O nome completo para a propriedade.
    * @see EntityProperty#getAlias
    */
  public String getFullName();

  /** Retorna o tipo da propriedade, podendo ser: "number", "string" ou "date".
    *
    * @return O tipo da propriedade.
    */
  public String getType();

  /** Retorna o nome da coluna no banco de dados associado à propriedade.
    *
    * @return O nome da coluna.
    */
  public String getColumn();

}
