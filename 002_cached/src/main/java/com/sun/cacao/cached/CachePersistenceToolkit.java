/*
 * Contract for storing, loading and deleting cached attribute and MBean type data objects, with
 * each load or delete selecting records through a filter map. One attribute loader returns a Set,
 * and the other, which also takes attribute names, returns a List.
 */
package com.sun.cacao.cached;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CachePersistenceToolkit
{
  public Object storeCachedAttribute(CachedAttributeDataObject cachedAttribute)
    throws CachePersistenceException;

  public Set loadCachedAttributes(Map filter)
    throws CachePersistenceException;

  public List loadCachedAttributes(Map filter, String attributeNames[])
    throws CachePersistenceException;

  public void deleteCachedAttributes(Map filter)
    throws CachePersistenceException;
  
  // type object
  public Object storeCachedMBeanType(CachedMBeanTypeDataObject cachedBeanType) 
    throws CachePersistenceException;
  
  public Set loadCachedMBeanTypes(Map filter)
    throws CachePersistenceException;

  public void deleteCachedMBeanTypes(Map filter)
    throws CachePersistenceException;

}
