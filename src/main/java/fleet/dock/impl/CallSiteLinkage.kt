/*
 * Runs bootstrap method handles for call sites and constants, checking what they return, and
 * caches each link result as either a value or a LinkageError. keep lets the first result stored
 * in a cell win, and get replays that result to every caller. site and constant let any Error
 * through unchanged and wrap every other Throwable in BootstrapMethodError.
 */
package fleet.dock.impl

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {

  fun get(): Any? {
    if (error != null) {
      throw error
    }
    return value
  }

  companion object {
    internal val cells = AtomicReferenceArray<CallSiteLinkage?>(6)

    /**
     * Only the first call for a cell installs a result. A later call gets that earlier object back
     * whatever it passed, so racing linkers all agree. cell must be 0..5.
     */
    internal fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
      return cells.get(cell)!!
    }

    @JvmStatic
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) {
          throw ClassCastException()
        }
        // arguments[2] must equal the site's target type. For example, a target of (int)void is
        // rejected where ()void was given.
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

    @JvmStatic
    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
          throw BootstrapMethodError()
        }
        // Passing the result through an identity handle for the class in arguments[2] checks it
        // against that type. A mismatch throws, and the catch below wraps it.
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
     * An existing LinkageError cause is returned as is. Otherwise the error type is picked from
     * the exception type: a NoSuchFieldException without a cause becomes a NoSuchFieldError whose
     * cause is that exception.
     */
    internal fun failure(thrown: ReflectiveOperationException): LinkageError {
      val cause = thrown.cause
      if (cause is LinkageError) {
        return cause
      }
      val error = when (thrown) {
        is IllegalAccessException -> IllegalAccessError(thrown.message)
        is NoSuchMethodException -> NoSuchMethodError(thrown.message)
        is NoSuchFieldException -> NoSuchFieldError(thrown.message)
        else -> IncompatibleClassChangeError(thrown.message)
      }
      error.initCause(thrown.cause ?: thrown)
      return error
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
      throw thrown as T
    }
  }
}
