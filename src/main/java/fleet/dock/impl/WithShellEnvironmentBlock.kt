/*
 * Runs a caller's block in a coroutine context that carries the proxy settings, while it resolves
 * strings and rewraps exceptions through method-handle call sites that are linked on first use.
 * Each helper first looks in its slot of a shared six-cell AtomicReferenceArray. On a miss it runs
 * a bootstrap method found by reflection, stores either the resulting CallSite or the
 * LinkageError, and then invokes the site's target. A failure is cached like a success, so a slot
 * that failed to link rethrows the same error on every later call.
 */
package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.proxySettings as connectorProxySettings
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

/**
 * The body runs only when both decoded values are non-null; if either is null the function returns
 * normally without calling it.
 */
internal suspend fun CoroutineScope.runWithShellEnvironment(
  proxySettings: Deferred<Map<String, String>?>,
  body: suspend CoroutineScope.(environment: Deferred<Map<String, String>?>, proxyEnvironment: Deferred<Map<String, String>?>) -> Unit,
  environment: Deferred<Map<String, String>?>,
) {
  // A missing decoded value ends the block early.
  val outerToken = decodeString(101705193678076023L, 116080383754699L) ?: return
  try {
    // Code inside the body that reads this context element sees the same Deferred that the body
    // gets as its second argument.
    withContext(DockContextElement(connectorProxySettings, proxySettings)) {
      // Returning from the withContext lambda skips the body, but the outer call still completes
      // normally.
      val innerToken = decodeString(-4169915895273963713L, 77312498648707L) ?: return@withContext
      try {
        body(environment, proxySettings)
      } catch (e: IllegalStateException) {
        // The result of cell 4 is fed into cell 5, so an IllegalStateException from the body is
        // translated twice here.
        throw translateException(
          5,
          translateException(4, e, -4149664995091852877L, 77312498648707L),
          -4149664995091852877L,
          77312498648707L,
        )
      }
    }
  } catch (e: IllegalStateException) {
    throw translateException(4, e, 81819150918353719L, 116080383754699L)
  }
}

private fun sameException(e: IllegalStateException) = e

private fun decodeString(p0: Long, p1: Long): String? {
  // If two threads race on an empty cell 0, keep retains only the first stored entry, so every
  // caller uses the same site or the same cached error.
  val linked = ShellEnvironmentLinkage.cells.get(0) ?: try {
    ShellEnvironmentLinkage.keep(0, ShellEnvironmentLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", stringSiteType()), null)
  } catch (error: LinkageError) {
    ShellEnvironmentLinkage.keep(0, null, error)
  }
  try {
    // invokeExact needs the exact (Long, Long) to String? signature that site checked when
    // linking; anything the target throws is rethrown unchanged.
    return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
  } catch (thrown: Throwable) {
    throw ShellEnvironmentLinkage.pass(thrown)
  }
}

/**
 * Callers pass cell 4 or 5, so each gets its own site and cache entry even though the method type
 * is the same.
 */
private fun translateException(cell: Int, error: Any?, p1: Long, p2: Long): IllegalStateException {
  val linked = ShellEnvironmentLinkage.cells.get(cell) ?: try {
    ShellEnvironmentLinkage.keep(cell, ShellEnvironmentLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", exceptionSiteType()), null)
  } catch (linkageError: LinkageError) {
    ShellEnvironmentLinkage.keep(cell, null, linkageError)
  }
  try {
    return (linked.get() as CallSite).target.invokeExact(error, p1, p2) as IllegalStateException
  } catch (thrown: Throwable) {
    throw ShellEnvironmentLinkage.pass(thrown)
  }
}

private fun bootstrapHandle(): MethodHandle {
  // Cell 1 caches the bootstrap handle; reflective lookup failures are first turned into a
  // LinkageError by failure.
  val linked = ShellEnvironmentLinkage.cells.get(1) ?: try {
    ShellEnvironmentLinkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", bootstrapType()), null)
  } catch (error: ReflectiveOperationException) {
    ShellEnvironmentLinkage.keep(1, null, ShellEnvironmentLinkage.failure(error))
  } catch (error: LinkageError) {
    ShellEnvironmentLinkage.keep(1, null, error)
  }
  return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType =
  MethodType.methodType(CallSite::class.java, arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))

private fun stringSiteType(): MethodType =
  MethodType.methodType(String::class.java, arrayOf<Class<*>>(Long::class.java, Long::class.java))

private fun exceptionSiteType(): MethodType =
  MethodType.methodType(IllegalStateException::class.java, arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java))

/**
 * An entry holds either a value or a linkage error; get rethrows the stored error on every call.
 */
private class ShellEnvironmentLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
  fun get(): Any? {
    error?.let { throw it }
    return value
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    val cells = AtomicReferenceArray<ShellEnvironmentLinkage?>(6)

    fun keep(cell: Int, value: Any?, error: LinkageError?): ShellEnvironmentLinkage {
      // compareAndSet writes only into an empty cell, and reading the cell back returns the
      // winner, so a losing thread drops its own result.
      cells.compareAndSet(cell, null, ShellEnvironmentLinkage(value, error))
      return cells.get(cell)!!
    }

    /**
     * The arguments are lookup, name and type, so index 2 is the expected type; a site whose
     * target type differs is rejected, and a failure that is not an Error is wrapped in
     * BootstrapMethodError.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
      val value = bootstrap.invokeWithArguments(*arguments)
      if (value !is CallSite) throw ClassCastException()
      if (value.target.type() != arguments[2]) throw WrongMethodTypeException()
      value
    } catch (error: Error) {
      throw error
    } catch (error: Throwable) {
      throw BootstrapMethodError(error)
    }

    /**
     * The bootstrap must take at least two parameters with a Lookup first; its result is then
     * passed through an identity handle for the class at index 2.
     */
    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
      if (
        bootstrap.type().parameterCount() < 2 ||
        bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
      ) throw BootstrapMethodError()
      MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
    } catch (error: Error) {
      throw error
    } catch (error: Throwable) {
      throw BootstrapMethodError(error)
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception kind maps to the matching
     * error, IncompatibleClassChangeError by default, with the original cause or the exception
     * itself as its cause.
     */
    fun failure(error: ReflectiveOperationException): LinkageError {
      error.cause.let { if (it is LinkageError) return it }
      return (when (error) {
        is IllegalAccessException -> IllegalAccessError(error.message)
        is NoSuchMethodException -> NoSuchMethodError(error.message)
        is NoSuchFieldException -> NoSuchFieldError(error.message)
        else -> null
      } ?: IncompatibleClassChangeError(error.message)).also { it.initCause(error.cause ?: error) }
    }

    /**
     * The RuntimeException return type lets callers write throw pass(e), but the argument itself
     * is always thrown, so checked throwables escape without wrapping.
     */
    fun pass(error: Throwable): RuntimeException = throw error
  }
}
