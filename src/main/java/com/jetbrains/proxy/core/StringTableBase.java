package com.jetbrains.proxy.core;

import com.jetbrains.proxy.core.internal.runtime.errors.LookupException;

/**
 * Base of the string tables. It holds no strings and decodes nothing, so every lookup fails.
 */
public class StringTableBase {
  public String lookup(long secret, int id) {
    throw new LookupException("no string for id " + id);
  }
}
