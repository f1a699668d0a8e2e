/*
 * An unchecked exception that carries only a message.
 */
package com.sun.cacao.cached;

public final class AttributeNotInitializedException
  extends RuntimeException
{
  public AttributeNotInitializedException(String message) {
    super(message);
  }
}
