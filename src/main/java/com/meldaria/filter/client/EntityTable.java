package com.meldaria.filter.client;

import java.io.Serializable;
import java.util.Map;

/** Modela uma tabela na descrição de órgão.
  */
public interface EntityTable extends Serializable{

  /** Retorna o apelido para a tabela. Esse apelido será utilizado como ramo seletor dentro da expressão do filtro para encontro entre a entidade e o banco de dados. 
    * 
    * @return O apelido para a tabela.
    */
  public String getAlias();

  /** Retorna o nome da tabela no banco de dados.
    *
    * @return O nome da tabela.
    */
  public String getName();

  /** Retorna uma propriedade associada à entidade. 
    *
    * @param propertyName o nome da propriedade.
    * @return Um objeto EntityProperty.
    */
  public EntityProperty getEntityProperty(String propertyName);

  /** Retorna o mapa de propriedades associadas à entidade.
    * 
    * @return Um mapa com objetos EntityProperty
    */
  public Map getProperties();
}
