/*
 * Starts the linked server dock by running dockLinkedBody inside two nested scopes: withDockPaths
 * on the outside and withCapturedLocalSettings inside it. Each scope is entered only when site0
 * returns non-null for its pair of long keys. Call sites and the bootstrap handle are linked
 * lazily, once per slot of the shared LinkCache array, and a LinkageError from linking is stored
 * so later calls rethrow it. An IllegalStateException escaping either scope goes through site3
 * with that scope's key, and site3's result is what gets thrown. The two top-level functions set
 * up the paths context and forward to the shell environment.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.withCapturedLocalSettings
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Holds the startup inputs that invoke forwards unchanged to dockLinkedBody.
 */
internal class ServerDockLinked(
    private val distributionLayout: FleetDistributionLayout,
    private val dockVersion: String,
    private val logsDirectoryPath: Path,
    private val startupStatistics: DockStartupStatistics,
    private val args: Array<String>,
    private val apiModuleLayer: ModuleLayer,
    private val shutdown: DockExit,
) {
    /**
     * Paths are created and placed in the coroutine context before local settings are captured, so
     * the body runs inside both. If site0 returns null at either level, that level is skipped and
     * invoke returns without running the body.
     */
    suspend operator fun invoke() {
        val outerKey = 115581574470390L
        if (site0(6508920649359303498L, outerKey) != null) {
            try {
                withDockPaths(distributionLayout, dockVersion, logsDirectoryPath) { paths: DockPaths ->
                    val innerKey = 6778503536106L
                    if (site0(-7113369724070665130L, innerKey) != null) {
                        try {
                            withCapturedLocalSettings {
                                dockLinkedBody(distributionLayout, paths, dockVersion, startupStatistics, args, apiModuleLayer, shutdown)
                            }
                        } catch (e: IllegalStateException) {
                            // The thrown exception is whatever site3 returns for e and the inner
                            // key, which need not be e itself.
                            throw site3(e, -7121839011441034020L, innerKey)
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                throw site3(e, 6505902661228675489L, outerKey)
            }
        }
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun passThrough(e: IllegalStateException): IllegalStateException = e

    // Resolves a string through the linked call site; only its presence is checked.
    private fun site0(p0: Long, p1: Long): String? {
        // Cell 0 is read first. When it is empty, the site is linked with type1, (long, long) ->
        // String, and stored through keep. On a LinkageError the error is stored instead, so every
        // later get() rethrows it rather than linking again.
        val linked = LinkCache.cells.get(0) ?: try {
            LinkCache.keep(0, LinkCache.site(handle0(), MethodHandles.lookup(), "Ç", type1()), null)
        } catch (error: LinkageError) {
            LinkCache.keep(0, null, error)
        }
        try {
            // invokeExact needs the call's static types to match type1 exactly; the cast to
            // String? supplies the return type.
            return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
        } catch (thrown: Throwable) {
            // Any Throwable from the target, including checked ones, is rethrown unchanged.
            // Because pass returns Nothing, no return is needed after it.
            LinkCache.pass(thrown)
        }
    }

    private fun handle0(): MethodHandle {
        // Finds static method "a" on CallSiteBootstrap with the bootstrap shape type0 and caches
        // it in cell 1. Reflective failures are turned into LinkageErrors by failure, so they are
        // cached like any other link failure.
        val linked = LinkCache.cells.get(1) ?: try {
            LinkCache.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", type0()), null)
        } catch (error: ReflectiveOperationException) {
            LinkCache.keep(1, null, LinkCache.failure(error))
        } catch (error: LinkageError) {
            LinkCache.keep(1, null, error)
        }
        return linked.get() as MethodHandle
    }

    /**
     * Standard bootstrap signature: (Lookup, String, MethodType) -> CallSite.
     */
    private fun type0(): MethodType =
        MethodType.methodType(
            CallSite::class.java,
            arrayOf<Class<*>>(
                MethodHandles.Lookup::class.java,
                String::class.java,
                MethodType::class.java,
            ),
        )

    private fun type1(): MethodType =
        MethodType.methodType(
            String::class.java,
            arrayOf<Class<*>>(
                java.lang.Long.TYPE,
                java.lang.Long.TYPE,
            ),
        )

    /**
     * site1 to site4 use cells 2 to 5, one linked call site each.
     */
    private fun site1(p0: Any?, p1: Long, p2: Long): IllegalStateException = exceptionSite(2, p0, p1, p2)

    /**
     * Exception call-site shape: (Object, long, long) -> IllegalStateException.
     */
    private fun type2(): MethodType =
        MethodType.methodType(
            IllegalStateException::class.java,
            arrayOf<Class<*>>(
                Any::class.java,
                java.lang.Long.TYPE,
                java.lang.Long.TYPE,
            ),
        )

    private fun site2(p0: Any?, p1: Long, p2: Long): IllegalStateException = exceptionSite(3, p0, p1, p2)

    private fun site3(p0: Any?, p1: Long, p2: Long): IllegalStateException = exceptionSite(4, p0, p1, p2)

    private fun site4(p0: Any?, p1: Long, p2: Long): IllegalStateException = exceptionSite(5, p0, p1, p2)

    // Links the call site kept in the given cell and passes the exception through it.
    private fun exceptionSite(cell: Int, p0: Any?, p1: Long, p2: Long): IllegalStateException {
        // Works the same way as site0 but is keyed by the cell argument, so each of cells 2 to 5
        // links and caches its own call site.
        val linked = LinkCache.cells.get(cell) ?: try {
            LinkCache.keep(cell, LinkCache.site(handle0(), MethodHandles.lookup(), "Ç", type2()), null)
        } catch (error: LinkageError) {
            LinkCache.keep(cell, null, error)
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
            LinkCache.pass(thrown)
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking. get rethrows the stored error,
     * so a failed link fails the same way on every call.
     */
    private class LinkCache {
        private val value: Any?
        private val error: LinkageError?

        constructor(value: Any?, error: LinkageError?) {
            this.value = value
            this.error = error
        }

        fun get(): Any? {
            error?.let { throw it }
            return value
        }

        companion object {
            /**
             * Six cells: 0 for site0's call site, 1 for the bootstrap handle, and 2 to 5 for the
             * exception sites.
             */
            val cells: AtomicReferenceArray<LinkCache?> = AtomicReferenceArray(6)

            fun keep(cell: Int, value: Any?, error: LinkageError?): LinkCache {
                // Installs the entry only while the cell is still null. If two threads race, the
                // loser's result is dropped and both return the winner's entry from the re-read.
                cells.compareAndSet(cell, null, LinkCache(value, error))
                return cells.get(cell)!!
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // The arguments are (lookup, name, type). The bootstrap must return a CallSite
                    // whose target type equals arguments[2]; otherwise the ClassCastException or
                    // WrongMethodTypeException is wrapped in BootstrapMethodError. Errors pass
                    // through unwrapped.
                    val made = bootstrap.invokeWithArguments(*arguments) as? CallSite ?: throw ClassCastException()
                    if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                    return made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // Requires a bootstrap with at least two parameters and Lookup first. The
                    // result is converted to the Class in arguments[2] through an identity handle.
                    // For example, with String::class.java there, a non-String result fails with a
                    // ClassCastException wrapped in BootstrapMethodError.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun failure(thrown: ReflectiveOperationException): LinkageError {
                // A LinkageError cause is returned as is. Otherwise the exception type picks the
                // error, with IncompatibleClassChangeError as the default. A cause-less
                // NoSuchMethodException, for example, becomes a NoSuchMethodError whose cause is
                // that exception.
                if (thrown.cause is LinkageError) return thrown.cause as LinkageError
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
                if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
                if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
                error.initCause(if (thrown.cause == null) thrown else thrown.cause)
                return error
            }

            fun pass(thrown: Throwable): Nothing {
                throw thrown
            }
        }
    }
}

/**
 * Runs body with the dock's paths, which are also put in the coroutine context.
 */
internal suspend fun withDockPaths(distributionLayout: FleetDistributionLayout,
                                   dockVersion: String,
                                   logsDirectoryPath: Path,
                                   body: suspend CoroutineScope.(DockPaths) -> Unit) {
  // The DockPathsImpl serves both as the body's argument and as the coroutine context element
  // added by withContext.
  val dockPaths = DockPathsImpl(distributionLayout, logsDirectoryPath, dockVersion)
  withContext(dockPaths) {
    body(dockPaths)
  }
}

internal suspend fun dockLinkedBody(distributionLayout: FleetDistributionLayout,
                                    dockPaths: DockPaths,
                                    dockVersion: String,
                                    startupStatistics: DockStartupStatistics,
                                    args: Array<String>,
                                    apiModuleLayer: ModuleLayer,
                                    shutdown: DockExit) {
  // Forwards every input unchanged to serverDockShellEnvironment.
  serverDockShellEnvironment(distributionLayout, dockPaths, dockVersion, startupStatistics, args, apiModuleLayer, shutdown)
}
