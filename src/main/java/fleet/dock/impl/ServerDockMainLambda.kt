/*
 * Runs the server dock's main body as a hand-built suspend lambda. invoke copies the captured
 * values into a fresh instance and starts invokeSuspend. On first entry it builds the inner lambda
 * and passes it to withFusAllowedStateFlow under the aiFusAllowedStateFlow key, moving label to 1
 * so that a resume after suspension only rethrows a failure. The helper methods get a string and
 * wrapped exceptions from call sites produced by a bootstrap method. Those sites are linked lazily
 * and cached in the shared Linkage cells array, and the inner lambda ends by calling
 * runLocalStorage with the captured values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.fus.aiFusAllowedStateFlow
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A three-argument suspend lambda taking a scope, a FusApi and a continuation; all captured values
 * except startupStatistics and completion are forwarded unchanged to the inner lambda's
 * parameters.
 */
internal class ServerDockMainLambda(
  private val startupStatistics: DockStartupStatistics,
  private val dockPaths: DockPaths,
  private val args: Array<String>?,
  private val httpClientApi: HttpClientApi?,
  private val distributionLayout: FleetDistributionLayout?,
  private val regionUrlMapper: Deferred<suspend (String) -> String>,
  private val apiModuleLayer: ModuleLayer?,
  private val dockVersion: String?,
  private val shutdown: DockExit?,
  completion: Continuation<ServerDockMainLambda>?
) : SuspendLambda(3, completion as Continuation<Any?>?), Function3<CoroutineScope, FusApi, Continuation<Unit>?, Any?> {
  /**
   * Position in the state machine: 0 before the first run, 1 once withFusAllowedStateFlow has been
   * called; any other value makes invokeSuspend throw.
   */
  @JvmField
  internal var label: Int = 0

  public override fun invokeSuspend(`$result`: Result<Any?>): Any? {
    // The same second key is handed to decodeString and to every failure helper in this method.
    val key = 49693487475270L
    val guard = decodeString(3090613886796125178L, key)
    val suspended: Any = COROUTINE_SUSPENDED
    // Without the linked string the lambda finishes without doing any work
    if (guard == null) return Unit
    // The three nested catches chain the helpers: an IllegalStateException here goes through
    // stateFailure, then resumeFailure, then invokeFailure, each building on the exception thrown
    // by the inner one.
    val state: Int
    try {
      try {
        try {
          state = label
        } catch (e: IllegalStateException) {
          throw stateFailure(e, 3064096962416332805L, key)
        }
      } catch (e: IllegalStateException) {
        throw resumeFailure(e, 3064096962416332805L, key)
      }
    } catch (e: IllegalStateException) {
      throw invokeFailure(e, 3064096962416332805L, key)
    }
    // Branch 0 is the first entry after invoke; branch 1 is a resume after the wrapped call
    // suspended.
    when (state) {
      0 -> {
        val outcome: Any?
        try {
          try {
            // A failed result passed into the first entry is rethrown before any work starts.
            `$result`.throwOnFailure()
          } catch (e: IllegalStateException) {
            throw resumeFailure(e, 3064096962416332805L, key)
          }
          if (guard == null) return Unit
          val fusAllowedStateKey = aiFusAllowedStateFlow
          val innerLambda = ServerDockMainInnerLambda(startupStatistics, dockPaths, args,
              httpClientApi, distributionLayout, regionUrlMapper, apiModuleLayer, dockVersion, shutdown, null)
          // Set before the call so that, if it suspends and this continuation is resumed later,
          // invokeSuspend takes branch 1 instead of running the inner lambda a second time.
          label = 1
          // The continuation is passed by hand, through the function's 3-arg form.
          outcome = (::withFusAllowedStateFlow as (DockContextElement.Key<MutableStateFlow<Boolean>>, ServerDockMainInnerLambda, Continuation<Any?>) -> Any?)(
            fusAllowedStateKey, innerLambda, this)
        } catch (e: IllegalStateException) {
          throw invokeFailure(e, 3064096962416332805L, key)
        }
        try {
          // On suspension the marker is returned to the caller; completion then comes through a
          // later resume of this continuation.
          if (outcome === suspended) return suspended
        } catch (e: IllegalStateException) {
          throw suspendCheckFailure(e, 3064096962416332805L, key)
        }
      }
      // A failure of the wrapped call arrives as the result and is rethrown here; on success
      // control falls through to return Unit.
      1 -> `$result`.throwOnFailure()
      else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
    return Unit
  }

  /**
   * Each call gets a new instance, so label starts at 0 for every run; the scope and fusApi
   * arguments are not read by the shown code.
   */
  override fun invoke(scope: CoroutineScope, fusApi: FusApi, completion: Continuation<Unit>?): Any? {
    return ServerDockMainLambda(startupStatistics, dockPaths, args, httpClientApi,
        distributionLayout, regionUrlMapper, apiModuleLayer, dockVersion, shutdown,
        completion as Continuation<ServerDockMainLambda>?).invokeSuspend(Result.success(Unit))
  }

  private fun illegalStateExceptionPass(e: IllegalStateException): IllegalStateException {
    return e
  }

  /**
   * Links cell 0 once and then calls its target with (key0, key1). If linking fails, the
   * LinkageError is stored in the cell, so every later call rethrows that same error without
   * trying to link again.
   */
  private fun decodeString(key0: Long, key1: Long): String? {
    var linked = Linkage.cells.get(0)
    if (linked == null) {
      linked = try {
        Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", decodeType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(0, null, error)
      }
    }
    try {
      // invokeExact needs the call's static type to match decodeType, (long, long) to String,
      // exactly; the cast supplies that return type.
      return (linked.get() as CallSite).target.invokeExact(key0, key1) as String?
    } catch (thrown: Throwable) {
      // pass rethrows its argument itself and never returns, so this throw is never reached.
      throw Linkage.pass(thrown)
    }
  }

  /**
   * Cell 1 caches the static method "a" of CallSiteBootstrap with the bootstrap shape; reflective
   * lookup failures are turned into a LinkageError by Linkage.failure before being stored.
   */
  private fun bootstrapHandle(): MethodHandle {
    var linked = Linkage.cells.get(1)
    if (linked == null) {
      linked = try {
        Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        Linkage.keep(1, null, Linkage.failure(error))
      } catch (error: LinkageError) {
        Linkage.keep(1, null, error)
      }
    }
    return linked.get() as MethodHandle
  }

  /**
   * Bootstrap shape: (Lookup, String, MethodType) returning CallSite.
   */
  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun decodeType(): MethodType {
    val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(String::class.java, parameters)
  }

  /**
   * Builds an IllegalStateException from a cause and two longs through the call site in cell 2;
   * the three helpers below work the same way with cells 3, 4 and 5.
   */
  private fun stateFailure(p0: Any, p1: Long, p2: Long): IllegalStateException {
    var linked = Linkage.cells.get(2)
    if (linked == null) {
      linked = try {
        Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", failureType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(2, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  /**
   * Shared call type of the four failure helpers: (Object, long, long) to IllegalStateException.
   */
  private fun failureType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(IllegalStateException::class.java, parameters)
  }

  /**
   * Same as stateFailure, using cell 3.
   */
  private fun resumeFailure(p0: Any, p1: Long, p2: Long): IllegalStateException {
    var linked = Linkage.cells.get(3)
    if (linked == null) {
      linked = try {
        Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", failureType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(3, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  /**
   * Same as stateFailure, using cell 4.
   */
  private fun invokeFailure(p0: Any, p1: Long, p2: Long): IllegalStateException {
    var linked = Linkage.cells.get(4)
    if (linked == null) {
      linked = try {
        Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", failureType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(4, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  /**
   * Same as stateFailure, using cell 5.
   */
  private fun suspendCheckFailure(p0: Any, p1: Long, p2: Long): IllegalStateException {
    var linked = Linkage.cells.get(5)
    if (linked == null) {
      linked = try {
        Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", failureType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(5, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  // Lazily linked call sites and handles, one cell per site, keeping a linkage failure for rethrow
  private class Linkage(val value: Any?, val error: LinkageError?) {
    /**
     * A stored linkage error is thrown on every access, so a failed link fails each later use the
     * same way.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * Six cells: 0 for decodeString, 1 for the bootstrap handle, 2 to 5 for the failure helpers.
       */
      val cells = AtomicReferenceArray<Linkage>(6)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // compareAndSet keeps the first stored entry; a thread that lost the race gets back the
        // winner's entry.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)
      }

      /**
       * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target type
       * equals the requested type in arguments[2]. Errors pass through as they are, and other
       * throwables are wrapped in BootstrapMethodError.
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
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Requires a bootstrap whose first of at least two parameters is a Lookup, invokes it, and
       * casts the result through an identity handle of the class given in arguments[2].
       */
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Maps a reflective exception to the matching linkage error, for example
       * NoSuchMethodException to NoSuchMethodError with the same message. The cause is
       * thrown.cause if there is one, else thrown; a cause that is already a LinkageError is
       * returned as is.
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
        error.initCause(thrown.cause ?: thrown)
        return error
      }

      /**
       * Declared to return RuntimeException so callers can write throw Linkage.pass(x), but it
       * always throws x itself.
       */
      fun pass(thrown: Throwable): RuntimeException {
        throw thrown
      }
    }
  }
}

/**
 * Runs the dock's local storage once the AI statistics allowed state is set up. The startup
 * statistics and the completion are not used: this body is called as an ordinary suspend function.
 */
private class ServerDockMainInnerLambda(
  startupStatistics: DockStartupStatistics,
  private val dockPaths: DockPaths,
  private val args: Array<String>?,
  private val httpClientApi: HttpClientApi?,
  private val distributionLayout: FleetDistributionLayout?,
  private val regionUrlMapper: Deferred<suspend (String) -> String>,
  private val apiModuleLayer: ModuleLayer?,
  private val dockVersion: String?,
  private val shutdown: DockExit?,
  completion: Continuation<ServerDockMainInnerLambda>?
) : suspend CoroutineScope.(MutableStateFlow<Boolean>) -> Unit {
  /**
   * Each nullable captured value is asserted non-null, so a null in any of them throws
   * NullPointerException before runLocalStorage starts; the scope and flow are not used.
   */
  override suspend fun invoke(scope: CoroutineScope, flow: MutableStateFlow<Boolean>) {
    runLocalStorage(dockPaths, args!!, httpClientApi!!, distributionLayout!!, regionUrlMapper, apiModuleLayer!!, dockVersion!!, shutdown!!)
  }
}
