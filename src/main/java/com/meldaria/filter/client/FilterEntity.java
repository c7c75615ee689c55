package com.meldaria.filter.client;

import java.io.Serializable;
import java.util.Map;

/** Modela uma entidade de filtro.
  */
public interface FilterEntity extends Serializable{
  
  /** Retorna o nome do bean associado à entidade de filtro.
    * 
    * @return O nome do bean.
    */
  public String getBeanName();
  
  /** Retorna o nome da entidade de filtro.
    *
    * @return O nome da entidade.
    */
  public String getName();
  
  /** Retorna uma tabela associada à entidade.
    *
    * @param alias O apelido da tabela.
    * @return Um objeto EntityTable
    */
  public EntityTable getTable(String alias);

  /** Retorna o mapa de tabelas associadas à entidade.
    * 
    * @return Um mapa com objetos EntityTable
    */
  public Map getTables();

}
