/*
 * A checked exception carrying a message, a cause, or neither; every persistence toolkit method
 * declares it.
 */
package com.sun.cacao.cached;

public class CachePersistenceException
  extends Exception
{
  public CachePersistenceException() {}

  public CachePersistenceException(String message) {
  	super(message);
  }
  
  public CachePersistenceException(Throwable cause) {
  	super(cause);
  }
}
