package fleet.dock.impl

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {
  /**
   * A stored error is rethrown on every get, so a failed link stays failed.
   */
  fun get(): Any? = error?.let { throw it } ?: value
  companion object {
    val cells = AtomicReferenceArray<CallSiteLinkage?>(10)
    /**
     * The first stored result for a slot wins and is never replaced; racing callers all get that
     * stored cell.
     */
    fun keep(cell: Int, value: Any?, error: LinkageError?) =
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error)).let {
        cells.get(cell)!!
      }
    fun site(bootstrap: MethodHandle, vararg arguments: Any?) =
      try {
        (bootstrap.invokeWithArguments(*arguments)
            ?.takeIf { it is CallSite }
          ?: throw ClassCastException()).also {
          // The produced target must match the type given as arguments[2].
          if ((it as CallSite).target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
        }
      } catch (error: Error) {
        // Errors pass through unchanged; anything else is wrapped as BootstrapMethodError.
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    fun constant(bootstrap: MethodHandle, vararg arguments: Any?) =
      try {
        (bootstrap.type().takeIf {
          it.parameterCount() >= 2 && it.parameterType(0) == MethodHandles.Lookup::class.java
        } ?: throw BootstrapMethodError()).let {
          // Converts the bootstrap result to the class in arguments[2].
          MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        }
      } catch (error: Error) {
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    fun failure(thrown: ReflectiveOperationException) =
      thrown.cause as? LinkageError
        ?: ((if (thrown is NoSuchFieldException) NoSuchFieldError(thrown.message) else null)
        ?: (if (thrown is NoSuchMethodException) NoSuchMethodError(thrown.message) else null)
        ?: (if (thrown is IllegalAccessException) IllegalAccessError(thrown.message) else null)
        ?: IncompatibleClassChangeError(thrown.message)).also { it.initCause(thrown.cause ?: thrown) }
    /**
     * T is erased, so this rethrows any throwable unwrapped.
     */
    fun <T: Throwable> pass(thrown: Throwable): Nothing = throw thrown as T
  }
}
