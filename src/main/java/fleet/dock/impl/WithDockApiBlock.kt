/*
 * Runs a caller's coroutine block inside a context tagged with the dock API version. It first
 * resolves a gate string and the version through method-handle call sites that are linked lazily.
 * invokeBlock reads the version from the metadata, wraps withDockApiCoroutine in withContext, and
 * turns IllegalStateExceptions into new ones through error call sites. Each call site keeps the
 * first linked result stored in its cell of a shared seven-slot atomic array, using a bootstrap
 * handle looked up on CallSiteBootstrap. A linkage failure is cached there too and rethrown on
 * each later use.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.connectors.dockApiVersion
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.metadata.DockMetadata
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

@Suppress("FunctionName", "NON_EXPORTABLE_TYPE", "CAST_NEVER_SUCCEEDS", "FINAL_UPPER_BOUND")
internal object WithDockApiBlock {
  /**
   * When stringSite yields null, the function returns normally without calling
   * withDockApiCoroutine, so body never runs. The machineId deferred is handed on as it is and is
   * not awaited here.
   */
  suspend fun CoroutineScope.invokeBlock(
      dockMetadata: DockMetadata,
      dockIdentity: DockIdentity,
      regionUrlMapper: suspend (String) -> String,
      machineId: Deferred<String>?,
      regionSettings: RegionSettings?,
      codeCache: CoordinatesResolution,
      apiModuleLayer: ModuleLayer,
      moduleLayerLoader: ModuleLayerLoader,
      selectors: Set<ShipLayerSelector>,
      localStorage: LocalStorage,
      dockPaths: DockPaths,
      body: suspend CoroutineScope.(ShipScope, RecentShips) -> Unit,
  ) {
    // The same long is passed as the last argument to both the gate site and every error site, so
    // each site receives the identical pair.
    val key = 73598414144692L
    // The linked string only gates the flow: without it nothing is run.
    val decoded = stringSite(-4317123377348166392L, key)
    // The elvis applies to the whole try expression, so a null apiVersion from the metadata also
    // becomes "dummy". An IllegalStateException from the getter is not rethrown as it is; the
    // exception returned by apiVersionErrorSite is thrown instead.
    val apiVersion = if (decoded == null) "dummy" else try { dockMetadata.apiVersion } catch (error: IllegalStateException) { throw apiVersionErrorSite(error, -4289097251221799369L, key) } ?: "dummy"

    // This catch covers both withContext and everything body does inside it, so an
    // IllegalStateException raised by the caller's block is also replaced by the result of
    // contextErrorSite.
    try {
      if (decoded != null) {
        // The version is made visible in two ways: through the coroutine context element and as
        // the explicit dockApiVersion argument. Both carry the same value.
        withContext(DockContextElement(dockApiVersion, apiVersion)) {
          withDockApiCoroutine(
              regionUrlMapper = regionUrlMapper,
              machineIdDeferred = machineId,
              regionSettings = regionSettings,
              codeCache = codeCache,
              apiModuleLayer = apiModuleLayer,
              moduleLayerLoader = moduleLayerLoader,
              selectors = selectors,
              localStorage = localStorage,
              dockApiVersion = apiVersion,
              dockPaths = dockPaths,
              body = body)
        }
      }
    } catch (error: IllegalStateException) {
      throw contextErrorSite(error, -4289097251221799369L, key)
    }
  }

  private fun passThrough(error: IllegalStateException): IllegalStateException = (error)

  /**
   * Uses cell 0. The first caller links the site from the bootstrap handle, a lookup, the name and
   * the (Long, Long) -> String type. A LinkageError is stored instead of a site, so every later
   * call rethrows that same error rather than trying to link again.
   */
  private fun stringSite(p0: Long, p1: Long): String? {
    val linked = CallSiteLinker.cells[0] ?: try { CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ç", stringSiteType()), null) } catch (error: LinkageError) { CallSiteLinker.keep(0, null, error) }
    // Anything thrown by the target passes through pass unchanged, including checked exceptions.
    return try { (linked.get() as CallSite).target.invokeExact(p0, p1) as String? } catch (thrown: Throwable) { throw CallSiteLinker.pass(thrown) }
  }

  private fun bootstrapHandle(): MethodHandle {
    // Uses cell 1. A failed findStatic is mapped to a LinkageError by failure before it is cached,
    // so the error sites and the string site see a linkage error, not a reflective exception.
    val linked = CallSiteLinker.cells[1] ?: try { CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", bootstrapType()), null) } catch (error: ReflectiveOperationException) { CallSiteLinker.keep(1, null, CallSiteLinker.failure(error)) } catch (error: LinkageError) { CallSiteLinker.keep(1, null, error) }
    return linked.get() as MethodHandle
  }

  /**
   * This is the usual bootstrap shape (Lookup, String, MethodType) returning CallSite. site relies
   * on the MethodType sitting at argument index 2.
   */
  private fun bootstrapType(): MethodType = MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

  private fun stringSiteType(): MethodType = MethodType.methodType(String::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)

  /**
   * Error sites take the cause as Any plus the two longs and return an IllegalStateException,
   * which the caller throws.
   */
  private fun errorSiteType(): MethodType = MethodType.methodType(IllegalStateException::class.java, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)

  /**
   * The five error accessors share one method type but each owns its own cell (2 to 6), so each is
   * linked and cached on its own.
   */
  private fun dispatchErrorSite(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = CallSiteLinker.cells[2] ?: try { CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ç", errorSiteType()), null) } catch (error: LinkageError) { CallSiteLinker.keep(2, null, error) }
    return try { (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException } catch (thrown: Throwable) { throw CallSiteLinker.pass(thrown) }
  }

  private fun resumeErrorSite(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = CallSiteLinker.cells[3] ?: try { CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ç", errorSiteType()), null) } catch (error: LinkageError) { CallSiteLinker.keep(3, null, error) }
    return try { (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException } catch (thrown: Throwable) { throw CallSiteLinker.pass(thrown) }
  }

  private fun rethrowErrorSite(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = CallSiteLinker.cells[4] ?: try { CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ç", errorSiteType()), null) } catch (error: LinkageError) { CallSiteLinker.keep(4, null, error) }
    return try { (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException } catch (thrown: Throwable) { throw CallSiteLinker.pass(thrown) }
  }

  private fun apiVersionErrorSite(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = CallSiteLinker.cells[5] ?: try { CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ç", errorSiteType()), null) } catch (error: LinkageError) { CallSiteLinker.keep(5, null, error) }
    return try { (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException } catch (thrown: Throwable) { throw CallSiteLinker.pass(thrown) }
  }

  private fun contextErrorSite(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = CallSiteLinker.cells[6] ?: try { CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ç", errorSiteType()), null) } catch (error: LinkageError) { CallSiteLinker.keep(6, null, error) }
    return try { (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException } catch (thrown: Throwable) { throw CallSiteLinker.pass(thrown) }
  }

  // Caches, per cell, either a linked value or the linkage error it failed with.
  private class CallSiteLinker private constructor(private val value: Any?, private val error: LinkageError?) {
    /**
     * A cached failure is thrown on every call, so a cell never holds both a value and an error
     * that gets ignored.
     */
    fun get(): Any? { error?.let { throw it }; return value }

    companion object {
      /**
       * Index 0 is the string site, 1 is the bootstrap handle and 2 to 6 are the error sites. A
       * null slot means nothing has been linked there yet.
       */
      val cells: AtomicReferenceArray<CallSiteLinker?> = AtomicReferenceArray(7)

      /**
       * compareAndSet only fills an empty slot. If two threads link cell 0 at the same time, the
       * second store fails and both get the first linker back, so all callers share one result.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker { cells.compareAndSet(cell, null, CallSiteLinker(value, error)); return cells[cell]!! }

      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        // The result must be a CallSite whose target type equals the requested type at
        // arguments[2]. Errors are rethrown as they are, and any other throwable is wrapped in
        // BootstrapMethodError.
        try { return bootstrap.invokeWithArguments(*arguments).also { if (it !is CallSite) throw ClassCastException(); if ((it as CallSite).target.type() != arguments[2]) throw WrongMethodTypeException() } } catch (error: Error) { throw error } catch (thrown: Throwable) { throw BootstrapMethodError(thrown) }
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try { if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java)) throw BootstrapMethodError(); return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments)) } catch (error: Error) { throw error } catch (thrown: Throwable) { throw BootstrapMethodError(thrown) }
      }

      /**
       * A cause that is already a LinkageError is returned directly. Otherwise the exception type
       * is mapped: for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
       * whose cause is that exception. Unmatched types become IncompatibleClassChangeError.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError { val cause = thrown.cause; if (cause is LinkageError) return cause; var error: LinkageError = IncompatibleClassChangeError(thrown.message); if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message); if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message); if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message); error.initCause(cause ?: thrown); return error }

      /**
       * Declaring Nothing lets callers write throw pass(...) so the compiler treats the branch as
       * ending.
       */
      fun pass(thrown: Throwable): Nothing = throw (thrown)
    }
  }
}
