package fleet.dock.impl

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
  fun get(): Any? {
    // A stored error is rethrown on every call, so a failed linkage is never retried.
    error?.let { throw it }
    return value
  }

  companion object {
    // A race keeps one linked or linkage-failed result so every thread observes the same stable outcome.
    internal val cells = AtomicReferenceArray<CallSiteLinkage?>(6)

    internal fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
      // Reads the cell back instead of returning the new instance, because another thread may have
      // won the compare-and-set.
      return cells.get(cell)!!
    }

    internal fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? =
      try {
        val value = bootstrap.invokeWithArguments(*arguments)
        if (value !is CallSite) {
          throw ClassCastException()
        }
        // Arguments are lookup, name, type; a call site whose target type differs from the
        // requested one is rejected.
        if (value.target.type() != arguments[2]) {
          throw WrongMethodTypeException()
        }
        value
      } catch (error: Error) {
        throw error
      } catch (throwable: Throwable) {
        throw BootstrapMethodError(throwable)
      }

    private fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? =
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
          throw BootstrapMethodError()
        }
        MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      } catch (error: Error) {
        throw error
      } catch (throwable: Throwable) {
        throw BootstrapMethodError(throwable)
      }

    // Maps a reflective lookup failure to the matching LinkageError.
    internal fun failure(throwable: ReflectiveOperationException): LinkageError {
      // A LinkageError cause is returned as is rather than wrapped again.
      val cause = throwable.cause as? LinkageError
      if (cause != null) return cause
      val error = when (throwable) {
        is IllegalAccessException -> IllegalAccessError(throwable.message)
        is NoSuchMethodException -> NoSuchMethodError(throwable.message)
        is NoSuchFieldException -> NoSuchFieldError(throwable.message)
        else -> IncompatibleClassChangeError(throwable.message)
      }
      error.initCause(throwable.cause ?: throwable)
      return error
    }

    @Suppress("UNCHECKED_CAST") private fun <T : Throwable> pass(throwable: Throwable): Nothing = throw throwable as T
  }
}
