/*
 * Serves strings by numeric id on top of StringTableBase, keeping the first cacheSize entries (256
 * by default) in an array built on first use. lookup derives keys from the secret by XOR. It sends
 * ids below cacheSize to the array returned by loadTable and every other id straight to the base
 * lookup. loadTable asks a linked call site for a guard array, and fillTable builds the array only
 * when that guard is non-null and no array exists yet. Each call site is linked on its first use
 * through one LinkageCell slot, and a linkage failure is stored and thrown again on every later
 * use of that slot.
 */
package com.jetbrains.proxy.core;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import com.jetbrains.proxy.core.internal.runtime.errors.LookupException;

class CachedStringTable extends StringTableBase {
  /**
   * Built on first use and null until fillTable runs; index i holds the base lookup of id i under
   * the fill key.
   */
  private String[] table;

  /**
   * Ids from 0 to cacheSize minus one are cached, and fillTable uses the same value as the array
   * length, so id 255 is cached and id 256 is not.
   */
  private int cacheSize = 0x100;

  @Override
  public String lookup(long secret, int id) {
    // XOR with zero leaves the secret unchanged, so uncached ids reach the base lookup under the
    // caller's own key.
    long k2 = secret ^ 0;
    long k1 = secret ^ 0x4e4294294f98L;

    try {

      // Example: id 7 is read from the array that loadTable returns under key k1, while id 300
      // falls through to the base lookup.
      if (id < cacheSize) {
        return loadTable(k1)[id];
      }
    }
    catch (LookupException thrown) {
      // A LookupException from the cached path goes to site A together with this method's site id
      // and the secret, and the exception that site returns is what propagates.
      throw lookupSiteA((Object) thrown, (long) (-4618511278799795428L), secret);
    }
    return super.lookup(k2, id);
  }

  /**
   * Returns the cached array and asks fillTable to build it when the guard is non-null and the
   * field is still null; with a null guard the field comes back as it is, even if still null.
   */
  private String[] loadTable(long secret) {
    // fillTable turns this key into its own base-lookup key with a further XOR.
    long k3 = secret ^ 0x692e4ebe07a5L;

    String[] guard = loadTableSite(-1103585927667083800L, secret);
    String[] current;

    try {
      current = table;
      if (guard == null) {
        return current;
      }
    }
    catch (LookupException thrown) {
      // Site B converts the exception first; if that call itself throws a LookupException, site C
      // converts that one under the same site id.
      try {
        throw lookupSiteB((Object) thrown, (long) (-1117017825753856892L), secret);
      }
      catch (LookupException rethrown) {
        throw lookupSiteC((Object) rethrown, (long) (-1117017825753856892L), secret);
      }

    }

    if (current == null) {

      try {
        fillTable(k3);
      }
      catch (LookupException thrown) {
        throw lookupSiteC((Object) thrown, (long) (-1117017825753856892L), secret);
      }

    }
    // Re-reads the field so that the array fillTable just stored is the one returned.
    current = table;
    return current;
  }

  /**
   * Allocates a fresh array of cacheSize entries, stores it in the field, then fills index i with
   * the base lookup of id i under key k4.
   */
  private void fillTable(long secret) {
    long k4 = secret ^ 0x276cda97483dL;

    String[] guard = fillTableSite(-645651522562649523L, secret);

    // The field is assigned before the loop runs, so the array is visible while entries are still
    // being set, and entries after a break stay null.
    table = new String[cacheSize];
    for (int i = 0; i < cacheSize; i++) {
      table[i] = super.lookup(k4, i);
      // without the guard only the first entry gets filled
      if (guard == null) {
        break;
      }
    }
    // only a positive key lets this method return
    while (secret <= 0) {
    }
  }

  private static LookupException passThrough(LookupException exception) {
    return exception;
  }

  /**
   * Links slot 0 on first use and invokes its target with the cause, site id and key, returning
   * the LookupException the target builds; a stored linkage error is thrown instead.
   */
  private static LookupException lookupSiteA(Object cause, long siteId, long key) {
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkageCell.keepCell(0, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", lookupType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keepCell(0, null, error);
      }
    }
    try {
      return (LookupException) ((CallSite) linked.get()).getTarget().invokeExact(cause, siteId, key);
    } catch (Throwable thrown) {
      // Any throwable from the target, checked or not, leaves unchanged through rethrow.
      throw LinkageCell.rethrow(thrown);
    }
  }

  /**
   * Resolves static method a of the bootstrap class and caches the handle in slot 1; a reflective
   * failure becomes the matching LinkageError through toLinkageError and is cached the same way.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkageCell.keepCell(1, MethodHandles.lookup().findStatic(fleet.dock.impl.CallSiteBootstrap.class, "a", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keepCell(1, null, LinkageCell.toLinkageError(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keepCell(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * createSite passes exactly these three arguments (a lookup, a name and a type) and expects a
   * CallSite back.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType lookupType() {
    return MethodType.methodType(
        LookupException.class, Object.class, long.class, long.class);
  }

  /**
   * Same linking pattern as lookupSiteA, in slot 2, but the target takes a site id and key and
   * returns the guard array that loadTable reads.
   */
  private static String[] loadTableSite(long siteId, long key) {
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keepCell(2, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", tableType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keepCell(2, null, error);
      }
    }
    try {
      return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
    } catch (Throwable thrown) {
      throw LinkageCell.rethrow(thrown);
    }
  }

  private static MethodType tableType() {
    return MethodType.methodType(
        String[].class, long.class, long.class);
  }

  /**
   * Slot 3 counterpart of lookupSiteA, used for the first conversion in loadTable.
   */
  private static LookupException lookupSiteB(Object cause, long siteId, long key) {
    LinkageCell linked = LinkageCell.cells.get(3);
    if (linked == null) {
      try {
        linked = LinkageCell.keepCell(3, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", lookupType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keepCell(3, null, error);
      }
    }
    try {
      return (LookupException) ((CallSite) linked.get()).getTarget().invokeExact(cause, siteId, key);
    } catch (Throwable thrown) {
      throw LinkageCell.rethrow(thrown);
    }
  }

  /**
   * Slot 4 counterpart of lookupSiteA, used when fillTable fails or when site B itself throws.
   */
  private static LookupException lookupSiteC(Object cause, long siteId, long key) {
    LinkageCell linked = LinkageCell.cells.get(4);
    if (linked == null) {
      try {
        linked = LinkageCell.keepCell(4, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", lookupType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keepCell(4, null, error);
      }
    }
    try {
      return (LookupException) ((CallSite) linked.get()).getTarget().invokeExact(cause, siteId, key);
    } catch (Throwable thrown) {
      throw LinkageCell.rethrow(thrown);
    }
  }

  /**
   * Slot 5 site that returns the guard checked by fillTable's loop.
   */
  private static String[] fillTableSite(long siteId, long key) {
    LinkageCell linked = LinkageCell.cells.get(5);
    if (linked == null) {
      try {
        linked = LinkageCell.keepCell(5, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", tableType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keepCell(5, null, error);
      }
    }
    try {
      return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
    } catch (Throwable thrown) {
      throw LinkageCell.rethrow(thrown);
    }
  }

  /**
   * Holds one linked value or the LinkageError raised while linking it; each of the six slots in
   * cells is written at most once.
   */
  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first result stored for a slot, so when two threads link at once
     * both get the same cell and the other result is discarded.
     */
    static LinkageCell keepCell(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Calls the bootstrap with the lookup, name and type, and accepts the result only if it is a
     * CallSite whose target type equals the requested type in arguments[2]; Errors pass through
     * unchanged and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object createSite(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap that takes at least two parameters with a Lookup first, then casts or
     * unboxes its result to the class in arguments[2] through an identity handle, so a mismatch
     * surfaces as a wrapped BootstrapMethodError.
     */
    static Object createConstant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * An existing LinkageError cause is returned as it is; otherwise, for example, a
     * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
     * exception, and unlisted kinds become IncompatibleClassChangeError.
     */
    static LinkageError toLinkageError(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(
          exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(exception.getMessage());
      }
      linkageError.initCause(exception.getCause() == null ? exception : exception
          .getCause());
      return linkageError;
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked throwables leave without
     * being declared, and the return type lets callers write throw.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
      throw (T) e;
    }
  }
}
