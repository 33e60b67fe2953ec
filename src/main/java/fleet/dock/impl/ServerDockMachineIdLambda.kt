/*
 * Runs one step of the dock startup chain. A linked guard call must return a non-null string
 * before anything else happens; the step then enters withMachineId and passes every argument
 * unchanged to ServerDockTrustManagerLambda.launch. The companion links method handles on first
 * use through a bootstrap method looked up on CallSiteBootstrap. It stores each link, or the
 * linkage error it hit, in a slot of one shared AtomicReferenceArray so later calls reuse it. Slot
 * 1 holds the bootstrap handle, slot 0 the guard site, and slot 4 the site that replaces a caught
 * IllegalStateException.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.fus.withMachineId
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class ServerDockMachineIdLambda {
  suspend fun CoroutineScope.launch(proxySettings: Deferred<Map<String, String>>?,
                                    dockPaths: DockPaths,
                                    dockVersion: String,
                                    anonymizedMachineIdGenerator: (String, String) -> String,
                                    startupStatistics: DockStartupStatistics,
                                    args: Array<out String>,
                                    distributionLayout: FleetDistributionLayout,
                                    apiModuleLayer: ModuleLayer,
                                    shutdown: DockExit) {
    // The guard call and the exception call both take this same value as their second argument.
    val seed = 12262292045808L
    // A null string from the linked site skips the body
    guardString(-4660602321435376052L, seed) ?: return
    try {
      // The block ignores the value withMachineId passes in, so the next step receives only the
      // arguments of this method.
      withMachineId { _ ->
        ServerDockTrustManagerLambda().apply {
          launch(proxySettings, dockPaths, dockVersion, anonymizedMachineIdGenerator, startupStatistics, args, distributionLayout, apiModuleLayer, shutdown)
        }
      }
    }
    catch (e: IllegalStateException) {
      // The caught exception goes to the target in slot 4 together with a key and the seed, and
      // the exception that target returns is thrown in place of the original.
      throw linkedException(4, e, -4670002544790570077L, seed)
    }
  }

  private companion object {
    /**
     * A slot stays null until the first link attempt for its cell. After that it keeps that
     * Linkage, because keep writes only over null.
     */
    private val cells = AtomicReferenceArray<Linkage>(5)

    fun sameException(e: IllegalStateException): IllegalStateException = e

    /**
     * The cast after invokeExact is part of the call's type, so it has to match (long,long)String
     * exactly for the call to go through.
     */
    fun guardString(first: Long, second: Long): String? =
      linkedTarget(0, MethodType.methodType(String::class.java, Long::class.java, Long::class.java))
        .invokeExact(first, second) as String?

    fun linkedException(cell: Int, thrown: Any, first: Long, second: Long): IllegalStateException =
      linkedTarget(cell, MethodType.methodType(IllegalStateException::class.java, Any::class.java, Long::class.java, Long::class.java))
        .invokeExact(thrown, first, second) as IllegalStateException

    /**
     * A LinkageError is cached like a success, so every later call for this cell rethrows the same
     * error and never tries to link again.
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
        // The reflective exception is turned into a LinkageError so it can be cached like the
        // others.
        keep(1, null, failure(error))
      }
      catch (error: LinkageError) {
        keep(1, null, error)
      }
      return linked.get() as MethodHandle
    }

    /**
     * When two threads race, only the first compareAndSet succeeds, and both then return that
     * stored Linkage.
     */
    private fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
      cells.compareAndSet(cell, null, Linkage(value, error))
      return cells.get(cell)
    }

    /**
     * The bootstrap is called with lookup, name and type. Its result must be a CallSite whose
     * target type equals arguments[2]. Errors pass through unchanged, and any other throwable is
     * wrapped in BootstrapMethodError.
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
     * Passing the bootstrap result through identity for the Class in arguments[2] checks its type;
     * a mismatch is wrapped in BootstrapMethodError.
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
     * A cause that is already a LinkageError is returned as it is. Otherwise, for example,
     * NoSuchMethodException becomes NoSuchMethodError, and unlisted types become
     * IncompatibleClassChangeError.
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
     * Holds either a value or an error; get rethrows the stored error on every call.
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
