package com.jetbrains.proxy.core.internal.runtime.errors;

/**
 * Thrown when a string table has no string for an id. Unchecked, so lookups declare nothing.
 */
public class LookupException extends RuntimeException {
  public LookupException(String message) {
    super(message);
  }
}
