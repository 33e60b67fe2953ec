package fleet.dock.impl

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class CallSiteLinkage private constructor(
  private val value: Any?,
  private val error: LinkageError?,
) {
  fun get(): Any? {
    // A stored error is rethrown on every get, so a failed link keeps failing the same way.
    if (error != null) {
      throw error
    }
    return value
  }
  companion object {
    private val cells = AtomicReferenceArray<CallSiteLinkage>(30)

    fun keep(cell: Int, value: Any?, error: LinkageError?) : CallSiteLinkage {
      // Only the first keep for a cell stores; later calls return that first result and ignore
      // their own. cell must be in 0 until 30.
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
      return cells.get(cell)
    }

    fun site(bootstrap: MethodHandle, vararg arguments: Any?) =
      try {
        when (val site = bootstrap.invokeWithArguments(*arguments)) {
          is CallSite -> {
            // The third argument is the expected method type; a mismatch, like a non-CallSite
            // result, is wrapped in BootstrapMethodError below.
            if (site.target.type() != arguments[2]) {
              throw WrongMethodTypeException()
            }
            site
          }

          else -> throw ClassCastException()
        }
      }
      catch (ex: Error) {
        // Errors pass through unwrapped.
        throw ex
      }
      catch (ex: Throwable) {
        throw BootstrapMethodError(ex)
      }

    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? =
      try {
        // The bootstrap must take a Lookup first and at least two parameters.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
          throw BootstrapMethodError()
        }
        // identity on the class in arguments[2] casts the result to that class and throws if it
        // does not fit.
        MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      }
      catch (ex: Error) {
        throw ex
      }
      catch (ex: Throwable) {
        throw BootstrapMethodError(ex)
      }

    fun failure(ex: ReflectiveOperationException): LinkageError =
      run {
        val value = ex.cause
        // Keep an existing LinkageError cause; otherwise map the reflective exception to its
        // linkage counterpart.
        if (value is LinkageError) {
          value
        }
        else {
          var ret: LinkageError = IncompatibleClassChangeError(ex.message)
          if (ex is IllegalAccessException) ret = IllegalAccessError(ex.message)
          if (ex is NoSuchMethodException) ret = NoSuchMethodError(ex.message)
          if (ex is NoSuchFieldException) ret = NoSuchFieldError(ex.message)
          ret.initCause(value ?: ex)
          ret
        }
      }

    /**
     * Throws value unchecked and never returns; the return type only allows use as an expression.
     */
    fun <T : Throwable>pass(value: Throwable) : RuntimeException {@Suppress("UNCHECKED_CAST") throw value as T}
  }
}
