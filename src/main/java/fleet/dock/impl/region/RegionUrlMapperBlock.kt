/*
 * Builds a URL mapper over region-dependent mappings and hands it to a consumer, routing each step
 * through call sites that are linked once through a bootstrap method and then cached. invoke
 * shares a conflated flow in the second scope, wraps it with mapper, and passes the result to
 * consumer unless the linked gate returns zero. The companion's methods each own one slot of
 * LinkageCell.cells: slot 0 holds the gate site, slot 1 the bootstrap handle, and slots 2 to 5 the
 * four rethrow sites. An IllegalStateException from reading the scope or from the consumer passes
 * through two linked sites in turn, and whatever the second returns is thrown.
 */
package fleet.dock.impl.region

import fleet.dock.impl.CallSiteBootstrap
import io.ktor.client.HttpClient
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.shareIn

/**
 * Implements a suspend function of two scopes, so an instance is run directly as a block; the
 * shared flow lives in the second scope, not in this call.
 */
internal class RegionUrlMapperBlock(
  private val consumer: suspend (suspend (String) -> String) -> Unit,
  private val httpClientFactory: suspend () -> HttpClient,
  private val selectedRegion: StateFlow<String>,
) : suspend (CoroutineScope, CoroutineScope) -> Unit {

  override suspend fun invoke(p1: CoroutineScope, p2: CoroutineScope) {
    val uniqueIdentifier = 88298928550709L
    // The gate is resolved before the flow is built, so a linkage failure or an exception from the
    // gate site surfaces before anything is shared in the scope.
    val gate = resolveGate(3716221431413172320L, uniqueIdentifier)
    val scope = try {
      p2
    }
    catch (e: IllegalStateException) {
      try {
        // The returned exception is thrown inside the inner try, caught at once, and handed to the
        // next site; only the exception that the second site returns leaves invoke.
        throw rethrowFromDispatch(e, 3729018523427493558L, uniqueIdentifier)
      }
      catch (e: IllegalStateException) {
        throw rethrowFromResult(e, 3729018523427493558L, uniqueIdentifier)
      }
    }

    // conflate keeps only the newest pending value for slow collectors; WhileSubscribed(120000L,
    // 0L) keeps the upstream running 120 s after the last subscriber leaves and drops the replayed
    // value as soon as it stops, while replay 1 gives each new subscriber the latest mapping.
    val sharedMappings = channelFlow(mappingsFlow(httpClientFactory, selectedRegion)).conflate()
      .shareIn(scope, SharingStarted.WhileSubscribed(120000L, 0L), 1)
    val urlMapper = mapper(sharedMappings)
    try {
      // a zero gate finishes without handing the mapper over
      if (gate == 0) {
        return
      }

      // Only IllegalStateException from the consumer is routed through slots 4 and 5; any other
      // exception propagates unchanged.
      consumer(urlMapper)
    }
    catch (e: IllegalStateException) {
      try {
        throw rethrowFromCall(e, 3729018523427493558L, uniqueIdentifier)
      }
      catch (e: IllegalStateException) {
        throw rethrowFromReturn(e, 3729018523427493558L, uniqueIdentifier)
      }
    }
  }

  // Lazily linked call sites, each cached once in its own cell together with any linkage failure.
  private class LinkageCell(
    private val value: Any?,
    private val error: LinkageError?,
  ) {
    /**
     * A cached error is thrown again on every call, so a failed link is never retried and fails
     * the same way each time.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }

      return value
    }

    companion object {
      val cells: AtomicReferenceArray<LinkageCell> = AtomicReferenceArray<LinkageCell>(6)

      fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
        // compareAndSet only fills an empty slot, so when threads race the first stored cell wins
        // and every caller gets that same cell back.
        cells.compareAndSet(cell, null, LinkageCell(value, error))
        return cells.get(cell)!!
      }

      /**
       * Calls the bootstrap with lookup, name and type, then checks the result; an Error passes
       * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }

          // arguments[2] is the requested MethodType; a target of any other type would later fail
          // invokeExact, so it is rejected here.
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }

          return made
        }
        catch (error: Error) {
          throw error
        }
        catch (error: Throwable) {
          throw BootstrapMethodError(error)
        }
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }

          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        }
        catch (error: Error) {
          throw error
        }
        catch (error: Throwable) {
          throw BootstrapMethodError(error)
        }
      }

      /**
       * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
       * that exception, and a cause that is already a LinkageError is returned as it is.
       */
      fun failure(e: ReflectiveOperationException): LinkageError {
        val cause = e.cause
        if (cause is LinkageError) {
          return cause
        }

        var error = IncompatibleClassChangeError(e.message) as LinkageError
        if (e is IllegalAccessException) {
          error = IllegalAccessError(e.message)
        }

        if (e is NoSuchMethodException) {
          error = NoSuchMethodError(e.message)
        }

        if (e is NoSuchFieldException) {
          error = NoSuchFieldError(e.message)
        }

        error.initCause(e.cause ?: e)
        return error
      }

      /**
       * Declared to return RuntimeException but always throws its argument, so throw
       * LinkageCell.pass(t) rethrows t unchanged, even a checked throwable, and the outer throw
       * never runs.
       */
      fun pass(throwable: Throwable): RuntimeException = throw throwable
    }
  }

  companion object {
    private fun passThrough(e: IllegalStateException): IllegalStateException = e

    /**
     * Links slot 0 on first use with the shared bootstrap handle and the (long, long) to int type,
     * then calls the cached site with a and b.
     */
    private fun resolveGate(a: Long, b: Long): Int {
      var localAction = LinkageCell.cells.get(0)
      if (localAction == null) {
        localAction = try {
          LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", gateType()), null)
        }
        catch (error: LinkageError) {
          LinkageCell.keep(0, null, error)
        }
      }

      try {
        // invokeExact needs the exact static types, so both arguments stay primitive longs and the
        // result is cast to Int to match gateType.
        return (localAction.get() as CallSite).target.invokeExact(a, b) as Int
      }
      catch (throwable: Throwable) {
        throw LinkageCell.pass(throwable)
      }
    }

    /**
     * Looks up the static method by its name and bootstrapType once; reflective failures are
     * turned into the matching LinkageError by failure and cached in slot 1.
     */
    private fun bootstrapHandle(): MethodHandle {
      var localAction = LinkageCell.cells.get(1)
      if (localAction == null) {
        localAction = try {
          LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", bootstrapType()), null)
        }
        catch (error: ReflectiveOperationException) {
          LinkageCell.keep(1, null, LinkageCell.failure(error))
        }
        catch (error: LinkageError) {
          LinkageCell.keep(1, null, error)
        }
      }

      return localAction.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
      val parameterTypes = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameterTypes)
    }

    private fun gateType(): MethodType {
      val parameterTypes = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      return MethodType.methodType(Int::class.javaPrimitiveType!!, parameterTypes)
    }

    /**
     * All four rethrow methods share rethrowType and the same name but own separate slots, so each
     * links and caches its own CallSite.
     */
    private fun rethrowFromDispatch(failure: Any?, key: Long, identifier: Long): IllegalStateException {
      var localAction = LinkageCell.cells.get(2)
      if (localAction == null) {
        localAction = try {
          LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", rethrowType()), null)
        }
        catch (error: LinkageError) {
          LinkageCell.keep(2, null, error)
        }
      }

      try {
        return (localAction.get() as CallSite).target.invokeExact(failure, key, identifier) as IllegalStateException
      }
      catch (throwable: Throwable) {
        throw LinkageCell.pass(throwable)
      }
    }

    /**
     * The failure parameter is Object so that invokeExact matches the Any? argument passed by each
     * rethrow method, followed by the two long values.
     */
    private fun rethrowType(): MethodType {
      val parameterTypes = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      return MethodType.methodType(IllegalStateException::class.java, parameterTypes)
    }

    private fun rethrowFromResult(failure: Any?, key: Long, identifier: Long): IllegalStateException {
      var localAction = LinkageCell.cells.get(3)
      if (localAction == null) {
        localAction = try {
          LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", rethrowType()), null)
        }
        catch (error: LinkageError) {
          LinkageCell.keep(3, null, error)
        }
      }

      try {
        return (localAction.get() as CallSite).target.invokeExact(failure, key, identifier) as IllegalStateException
      }
      catch (throwable: Throwable) {
        throw LinkageCell.pass(throwable)
      }
    }

    private fun rethrowFromCall(failure: Any?, key: Long, identifier: Long): IllegalStateException {
      var localAction = LinkageCell.cells.get(4)
      if (localAction == null) {
        localAction = try {
          LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", rethrowType()), null)
        }
        catch (error: LinkageError) {
          LinkageCell.keep(4, null, error)
        }
      }

      try {
        return (localAction.get() as CallSite).target.invokeExact(failure, key, identifier) as IllegalStateException
      }
      catch (throwable: Throwable) {
        throw LinkageCell.pass(throwable)
      }
    }

    private fun rethrowFromReturn(failure: Any?, key: Long, identifier: Long): IllegalStateException {
      var localAction = LinkageCell.cells.get(5)
      if (localAction == null) {
        localAction = try {
          LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", rethrowType()), null)
        }
        catch (error: LinkageError) {
          LinkageCell.keep(5, null, error)
        }
      }

      try {
        return (localAction.get() as CallSite).target.invokeExact(failure, key, identifier) as IllegalStateException
      }
      catch (throwable: Throwable) {
        throw LinkageCell.pass(throwable)
      }
    }
  }
}
