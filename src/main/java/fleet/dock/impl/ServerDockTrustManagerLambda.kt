/*
 * Runs the trust manager step of the dock startup chain. A linked guard call must first return a
 * non-null string. The step then creates a lazily started deferred that loads a TrustManager
 * through TrustManagerLoader and tracks it under the label "trust manager". It builds
 * ServerDockHttpClientLambda from the value handed to the use block and calls its launch with this
 * method's arguments. The companion links method handles on first use and caches each result, or
 * each linkage error, in a shared slot array. Slot 1 holds the bootstrap, slot 0 the guard, and
 * slots 4 and 5 the two sites a caught IllegalStateException passes through in turn.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.util.async.track
import fleet.util.async.use
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class ServerDockTrustManagerLambda {
  suspend fun CoroutineScope.launch(proxySettings: Deferred<Map<String, String>>?,
                                    dockPaths: DockPaths,
                                    dockVersion: String,
                                    anonymizedMachineIdGenerator: (String, String) -> String,
                                    startupStatistics: DockStartupStatistics,
                                    args: Array<out String>,
                                    distributionLayout: FleetDistributionLayout,
                                    apiModuleLayer: ModuleLayer,
                                    shutdown: DockExit) {
    // The guard call and both exception calls receive this same value as their second argument.
    val seed = 89428635518425L
    // A null string from the linked site skips the body
    guardString(-8828343265427587995L, seed) ?: return
    try {
      // Because the start is LAZY, loadTrustManager does not run until the deferred is
      // started.
      async(start = CoroutineStart.LAZY) { loadTrustManager() }.track("trust manager").use {
        // The next step is built from the value that use passes in, so it gets no separately
        // awaited TrustManager.
        ServerDockHttpClientLambda(it).apply {
          launch(proxySettings, dockPaths, dockVersion, anonymizedMachineIdGenerator, startupStatistics, args, distributionLayout, apiModuleLayer, shutdown)
        }
      }
    }
    catch (e: IllegalStateException) {
      // The slot 4 result is thrown and caught at once, so wrapped holds it as an
      // IllegalStateException. Anything else thrown while linking or calling slot 4, such as a
      // LinkageError, escapes instead.
      val wrapped = try {
        throw linkedException(4, e, -8856212593583484511L, seed)
      }
      catch (again: IllegalStateException) {
        again
      }
      // The slot 5 target receives the slot 4 result with the same key and seed, and the exception
      // it returns is the one the caller sees.
      throw linkedException(5, wrapped, -8856212593583484511L, seed)
    }
  }

  /**
   * Calls load with TrustManagerLoader as its receiver and this scope available. The call runs
   * only when the deferred is started.
   */
  private suspend fun CoroutineScope.loadTrustManager(): TrustManager = with(TrustManagerLoader) { load() }

  private companion object {
    /**
     * Six slots, one more than the machine id step, because slot 5 holds the second exception
     * site.
     */
    private val cells = AtomicReferenceArray<Linkage>(6)

    fun sameException(e: IllegalStateException): IllegalStateException = e

    /**
     * The cast after invokeExact sets the call type (long,long)String, which must match exactly or
     * the call fails.
     */
    fun guardString(first: Long, second: Long): String? =
      linkedTarget(0, MethodType.methodType(String::class.java, Long::class.java, Long::class.java))
        .invokeExact(first, second) as String?

    fun linkedException(cell: Int, thrown: Any, first: Long, second: Long): IllegalStateException =
      linkedTarget(cell, MethodType.methodType(IllegalStateException::class.java, Any::class.java, Long::class.java, Long::class.java))
        .invokeExact(thrown, first, second) as IllegalStateException

    /**
     * On the first call for a cell, a site with the fixed name shown is requested from the
     * bootstrap. Either the site or the LinkageError is cached, so a failure is rethrown on every
     * later call without linking again.
     */
    private fun linkedTarget(cell: Int, type: MethodType): MethodHandle {
      val linked = cells.get(cell) ?: try {
        keep(cell, site(bootstrap(), MethodHandles.lookup(), "\u00c7", type), null)
      }
      catch (error: LinkageError) {
        keep(cell, null, error)
      }
      return (linked.get() as CallSite).target
    }

    /**
     * Resolves the static method "a" with type (Lookup,String,MethodType)CallSite and caches the
     * handle, or the error, in slot 1.
     */
    private fun bootstrap(): MethodHandle {
      val linked = cells.get(1) ?: try {
        keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a",
                                                  MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java,
                                                                        String::class.java, MethodType::class.java)), null)
      }
      catch (error: ReflectiveOperationException) {
        // Reflective exceptions are mapped to a LinkageError so they are cached the same way.
        keep(1, null, failure(error))
      }
      catch (error: LinkageError) {
        keep(1, null, error)
      }
      return linked.get() as MethodHandle
    }

    /**
     * Writes only over null and then returns whatever the slot holds, so threads in a race all
     * share the first Linkage stored.
     */
    private fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
      cells.compareAndSet(cell, null, Linkage(value, error))
      return cells.get(cell)
    }

    /**
     * The bootstrap receives lookup, name and type. Its result has to be a CallSite whose target
     * type equals arguments[2]. Errors are rethrown unchanged, and any other throwable is wrapped
     * in BootstrapMethodError.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) {
          throw ClassCastException()
        }
        if (made.target.type() != arguments[2]) {
          throw WrongMethodTypeException()
        }
        return made
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    /**
     * Needs a bootstrap with at least two parameters and Lookup first. Its result is checked
     * against the Class in arguments[2] through identity.
     */
    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
          throw BootstrapMethodError()
        }
        return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise, for example, IllegalAccessException
     * becomes IllegalAccessError, with the original cause, or the exception itself, attached.
     */
    fun failure(thrown: ReflectiveOperationException): LinkageError {
      val cause = thrown.cause
      if (cause is LinkageError) {
        return cause
      }
      var error: LinkageError = IncompatibleClassChangeError(thrown.message)
      if (thrown is IllegalAccessException) {
        error = IllegalAccessError(thrown.message)
      }
      if (thrown is NoSuchMethodException) {
        error = NoSuchMethodError(thrown.message)
      }
      if (thrown is NoSuchFieldException) {
        error = NoSuchFieldError(thrown.message)
      }
      error.initCause(cause ?: thrown)
      return error
    }

    /**
     * Holds either a value or an error; get rethrows the error on every call.
     */
    private class Linkage(val value: Any?, val error: LinkageError?) {
      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }
    }
  }
}
