/*
 * Lets implementations found through ServiceLoader supply proxy selectors, and picks one proxy for
 * a target from all of them. The static initializer loads the providers once into a copy-on-write
 * list, and each search iterates over a snapshot of that list. findProxy turns a URL into a URI
 * and splits a key derived from its secret into three parts, which findProxyForUri puts back
 * together. The search goes through providers in load order and asks each non-null selector for
 * candidates. It returns the first HTTP proxy, else the first DIRECT one, else moves on to the
 * next provider. Call sites are linked on first use through six LinkageCell slots.
 */
package com.jetbrains.proxy.core;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

import com.jetbrains.proxy.core.internal.runtime.errors.LookupException;

public abstract class ProxySelectorProvider {

  /**
   * Order here is the order in which ServiceLoader returned the providers, and it decides whose
   * proxy wins.
   */
  private static final List<ProxySelectorProvider> providers = new CopyOnWriteArrayList<>();

  static {
    for (var provider : ServiceLoader.load(ProxySelectorProvider.class)) {
      providers.add(provider);
    }
  }

  /**
   * May return null; findProxyForUri passes over such a provider when its guard is non-null.
   */
  @Nullable
  public abstract ProxySelector proxySelector();

  /**
   * Finds a proxy for the given URL in the {@link ProxySelector#select(URI)} results of the
   * registered providers, preferring an HTTP proxy over a direct connection.
   *
   * @throws IOException if the URL cannot be converted to a URI.
   */
  @Nullable
  public static Proxy findProxy(long secret, URL url) throws IOException {
    // Example: if k2 is 0x0001000200000003, high is 0x0001, middle is 0x0002 and low is 3, taken
    // from bits 48 to 63, 32 to 47 and 0 to 31.
    long k2 = secret ^ 0x234a4132a298L;
    char high = (char) (k2 >>> 48);
    char middle = (char) (k2 << 16 >>> 48);
    int low = (int) (k2 << 32 >>> 32);
    try {
      return findProxyForUri(high, middle, low, url.toURI());
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }

  @Nullable
  public static Proxy findProxyForUri(char keyHigh, char keyMiddle, int keyLow, URI uri) {
    // The shifts by 32 clear the sign bits a negative keyLow gains when widened, so the example
    // parts give back 0x0001000200000003, the same value findProxy split.
    long k3 = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;

    // The guard from slot 0 steers every branch below: with it null, selectors are not skipped and
    // the first candidate of the first provider is returned at once.
    String[] guard = loadTableSite(-2725159855462563991L, k3);

    for (var iterator = providers.iterator(); iterator.hasNext(); ) {
      var spSelector = iterator.next().proxySelector();

      try {

        if ((guard != null) && (spSelector == null)) {
          continue;
        }
      }
      catch (LookupException thrown) {
        // A LookupException while skipping is turned into the exception site A returns under this
        // method's site id.
        throw lookupSiteA((Object) thrown, (long) (-2666785579983653831L), k3);
      }

      // The candidate list is walked twice, so an entry of another type ahead of an HTTP one does
      // not win; for example, [SOCKS, HTTP] yields the HTTP entry.
      List<Proxy> proxies = spSelector.select(uri);

      // first pass: an HTTP proxy
      for (var candidate : proxies) {
        Proxy.Type ptype;
        try {
          if (guard == null) {
            return candidate;
          }
          ptype = candidate.type();
        }
        catch (LookupException thrown) {
          try {
            // Site B converts the exception; if it throws a LookupException itself, site D
            // converts that one.
            throw lookupSiteB((Object) thrown, (long) (-2666785579983653831L), k3);
          }
          catch (LookupException rethrown) {
            throw lookupSiteD((Object) rethrown, (long) (-2666785579983653831L), k3);
          }
        }
        try {
          if (ptype == Proxy.Type.HTTP) {
            return candidate;
          }
        }
        catch (LookupException thrown) {
          throw lookupSiteD((Object) thrown, (long) (-2666785579983653831L), k3);
        }
      }

      // A fresh iterator restarts from the first candidate for the DIRECT search.
      Iterator<Proxy> rest = proxies.iterator();
      // a positive low key part fails before the second pass
      if (keyLow > 0) {
        throw new ClassCastException();
      }

      // second pass: a direct connection
      while (rest.hasNext()) {
        Proxy candidate = rest.next();
        Proxy.Type ptype;
        try {
          if (guard == null) {
            return candidate;
          }
          ptype = candidate.type();
        }
        catch (LookupException thrown) {
          throw lookupSiteC((Object) thrown, (long) (-2666785579983653831L), k3);
        }
        // Example: a list holding only a SOCKS and a DIRECT proxy yields the DIRECT one here.
        if (ptype == Proxy.Type.DIRECT) {
          return candidate;
        }
      }

      // With a null guard and an empty candidate list, the search stops after the first provider
      // and returns null.
      if (guard == null) {
        break;
      }
    }
    // Null when no provider offers an HTTP or DIRECT proxy for the URI.
    return null;
  }

  private static LookupException passThrough(LookupException exception) {
    return exception;
  }

  /**
   * Links slot 0 on first use; its target maps a site id and key to the guard array, and a stored
   * linkage error is thrown on every call.
   */
  private static String[] loadTableSite(long siteId, long key) {
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkageCell.keepCell(0, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", loadTableType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keepCell(0, null, error);
      }
    }
    try {
      return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
    } catch (Throwable thrown) {
      throw LinkageCell.rethrow(thrown);
    }
  }

  /**
   * Caches the handle of static method a in slot 1; a reflective failure is converted to its
   * LinkageError and cached, so later calls throw the same error.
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

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType loadTableType() {
    return MethodType.methodType(
        String[].class, long.class, long.class);
  }

  /**
   * Slot 2 site that returns the LookupException built from a cause, site id and key.
   */
  private static LookupException lookupSiteA(Object cause, long siteId, long key) {
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keepCell(2, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", lookupType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keepCell(2, null, error);
      }
    }
    try {
      return (LookupException) ((CallSite) linked.get()).getTarget().invokeExact(cause, siteId, key);
    } catch (Throwable thrown) {
      throw LinkageCell.rethrow(thrown);
    }
  }

  private static MethodType lookupType() {
    return MethodType.methodType(
        LookupException.class, Object.class, long.class, long.class);
  }

  /**
   * Slot 3 site, the first converter in the HTTP pass.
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
   * Slot 4 site, the converter in the DIRECT pass.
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
   * Slot 5 site, used when site B throws or the HTTP type test fails.
   */
  private static LookupException lookupSiteD(Object cause, long siteId, long key) {
    LinkageCell linked = LinkageCell.cells.get(5);
    if (linked == null) {
      try {
        linked = LinkageCell.keepCell(5, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", lookupType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keepCell(5, null, error);
      }
    }
    try {
      return (LookupException) ((CallSite) linked.get()).getTarget().invokeExact(cause, siteId, key);
    } catch (Throwable thrown) {
      throw LinkageCell.rethrow(thrown);
    }
  }

  /**
   * Pairs a linked value with a LinkageError; get returns the value or throws the error.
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
     * The first store wins and every caller reads back the stored cell, so a slot never changes
     * once set.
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
     * Rejects a bootstrap result that is not a CallSite or whose target type differs from
     * arguments[2]; failures that are not Errors become BootstrapMethodError.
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
     * Converts the bootstrap result to the class in arguments[2] through an identity handle, after
     * checking that the bootstrap takes at least two parameters with a Lookup first.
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
     * An existing LinkageError cause is reused; otherwise an IllegalAccessException becomes
     * IllegalAccessError, a NoSuchFieldException becomes NoSuchFieldError, and the original cause,
     * or the exception itself, is attached.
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
     * Throws any throwable unchecked; callers write throw so the compiler sees the path end.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
      throw (T) e;
    }
  }
}
