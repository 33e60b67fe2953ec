/*
 * Turns a deferred map of proxy settings into an HTTP proxy configuration, after first running a
 * call site that is linked lazily at runtime. Each call site is built by invoking a bootstrap
 * method found by reflection. The linked site, or the error from linking it, is stored once in a
 * shared atomic slot, so later calls reuse it. The load path waits for the settings and sends an
 * IllegalStateException from that wait through two more such sites; otherwise it hands the map to
 * the configuration reader. Slot 0 holds the text site, slot 1 the bootstrap handle and slots 2 to
 * 5 the exception sites.
 */
package fleet.dock.impl

import fleet.net.HttpProxyConfiguration
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal object ProxyConfigurationLoader {
    suspend fun CoroutineScope.load(proxySettings: Deferred<Map<String, String>>): HttpProxyConfiguration {
        // The text site is linked and called before the wait, so an error from linking or calling
        // it ends the load before any settings are read.
        linkedText(2110276465635845207L, 9369184050667L)
        val settings = try {
            // Deferred.await throws CancellationException when the deferred or the caller is
            // cancelled, and that type extends IllegalStateException. So cancellation also takes
            // the catch path below, as does a deferred that completed with an
            // IllegalStateException.
            proxySettings.await()
        } catch (exception: IllegalStateException) {
            // a failed await is passed through two linked call sites before it propagates
            val rewrapped = try {
                // Site 3 builds an exception from the caught one, and throwing then catching it
                // hands that result on as rewrapped; a linkage error raised while calling the site
                // escapes from here instead.
                throw exceptionSite3(exception, 2101252905396697710L, 9369184050667L)
            } catch (inner: IllegalStateException) {
                inner
            }
            // Site 4 gets the rewrapped exception with the same pair of numbers, and what it
            // returns is the exception the caller sees.
            throw exceptionSite4(rewrapped, 2101252905396697710L, 9369184050667L)
        }
        // Reached only when the wait returned a map; turning the settings into a configuration is
        // left to the companion's reader.
        return HttpProxyConfiguration.Companion.readFromSettings(settings)
    }

    private fun unwrap(e: IllegalStateException): IllegalStateException = e

    /**
     * Links the site with its name and the (long, long)String type on first use, then calls its
     * target with the two numbers and returns the text it yields, which may be null.
     */
    private fun linkedText(first: Long, second: Long): String? {
        // A non-null slot means an earlier call already linked or failed, and that outcome is
        // reused without calling the bootstrap again.
        var linked = LinkageCell.cells[0]

        if (linked == null) linked = try {
            // Bootstrap arguments go in as lookup, name and type in that order, because site
            // checks the returned target against the type at index 2.
            LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", stringSiteType()))
        } catch (error: LinkageError) {
            // The failure is stored in the slot, so every later call rethrows the same error
            // rather than retrying.
            LinkageCell.keep(0, error = error)
        }

        // invokeExact needs the argument and cast types to match the site type exactly; a mismatch
        // throws WrongMethodTypeException, which pass rethrows unchanged.
        val result = try {
            ((linked.get() as CallSite).target.invokeExact(first, second) as String?)
        } catch (thrown: Throwable) {
            throw LinkageCell.pass(thrown)
        }

        return result
    }

    /**
     * Finds the static bootstrap in CallSiteBootstrap by name and type, and caches the handle or
     * the error in slot 1, which every site in this object shares.
     */
    private fun bootstrapHandle(): MethodHandle {
        var linked = LinkageCell.cells[1]

        if (linked == null) linked = try {
            LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", bootstrapType()))
        } catch (error: ReflectiveOperationException) {
            // Reflective lookup failures are turned into linkage errors first, because a cell only
            // holds a LinkageError; a missing method, for example, gives NoSuchMethodError.
            LinkageCell.keep(1, error = LinkageCell.failure(error))
        } catch (error: LinkageError) {
            LinkageCell.keep(1, error = error)
        }

        return linked.get() as MethodHandle
    }

    /**
     * Builds the bootstrap signature: Lookup, String and MethodType in, CallSite out.
     */
    private fun bootstrapType(): MethodType {
        val parameterTypes = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameterTypes)
    }

    private fun stringSiteType(): MethodType {
        val parameterTypes = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(String::class.java, parameterTypes)
    }

    private fun exceptionSite1(p0: Any?, first: Long, second: Long): IllegalStateException {
        var linked = LinkageCell.cells[2]

        if (linked == null) linked = try {
            LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", exceptionType()))
        } catch (error: LinkageError) {
            LinkageCell.keep(2, error = error)
        }

        val result = try {
            ((linked.get() as CallSite).target.invokeExact(p0, first, second) as IllegalStateException)
        } catch (thrown: Throwable) {
            throw LinkageCell.pass(thrown)
        }

        return result
    }

    /**
     * Builds the type shared by every exception site: an object and two longs in,
     * IllegalStateException out.
     */
    private fun exceptionType(): MethodType {
        val parameterTypes = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(IllegalStateException::class.java, parameterTypes)
    }

    private fun exceptionSite2(p0: Any?, first: Long, second: Long): IllegalStateException {
        var linked = LinkageCell.cells[3]

        if (linked == null) linked = try {
            LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", exceptionType()))
        } catch (error: LinkageError) {
            LinkageCell.keep(3, error = error)
        }

        val result = try {
            ((linked.get() as CallSite).target.invokeExact(p0, first, second) as IllegalStateException)
        } catch (thrown: Throwable) {
            throw LinkageCell.pass(thrown)
        }

        return result
    }

    /**
     * Works like the other exception sites but is backed by slot 4; each site links on its own, so
     * one failing does not mark the others as failed.
     */
    private fun exceptionSite3(p0: Any?, first: Long, second: Long): IllegalStateException {
        var linked = LinkageCell.cells[4]

        if (linked == null) linked = try {
            LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", exceptionType()))
        } catch (error: LinkageError) {
            LinkageCell.keep(4, error = error)
        }

        val result = try {
            ((linked.get() as CallSite).target.invokeExact(p0, first, second) as IllegalStateException)
        } catch (thrown: Throwable) {
            throw LinkageCell.pass(thrown)
        }

        return result
    }

    private fun exceptionSite4(p0: Any?, first: Long, second: Long): IllegalStateException {
        var linked = LinkageCell.cells[5]

        if (linked == null) linked = try {
            LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", exceptionType()))
        } catch (error: LinkageError) {
            LinkageCell.keep(5, error = error)
        }

        val result = try {
            ((linked.get() as CallSite).target.invokeExact(p0, first, second) as IllegalStateException)
        } catch (thrown: Throwable) {
            throw LinkageCell.pass(thrown)
        }

        return result
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it; get returns the
     * value, or rethrows that error on every call.
     */
    private class LinkageCell private constructor(private val value: Any?, private val error: LinkageError?) {
        fun get(): Any? {
            if (this.error != null) throw this.error
            return this.value
        }

        companion object {
            /**
             * Has six slots, one per cached link; entries start null and are set once, never
             * cleared.
             */
            val cells = AtomicReferenceArray<LinkageCell>(6)

            fun keep(cell: Int, value: Any? = null, error: LinkageError? = null): LinkageCell {
                // compareAndSet from null means the first writer wins when threads race. A losing
                // thread's cell is dropped and the winner's is returned, so all callers see one
                // outcome.
                cells.compareAndSet(cell, null, LinkageCell(value, error))

                return cells.get(cell)!!
            }

            /**
             * Calls the bootstrap and accepts only a CallSite whose target type equals
             * arguments[2]. ClassCastException and WrongMethodTypeException are not Errors, so the
             * catch below wraps them in BootstrapMethodError, while Errors pass through as they
             * are.
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
                val result = bootstrap.invokeWithArguments(*arguments)
                if (result !is CallSite) throw ClassCastException()
                if (result.target.type() != arguments[2]) throw WrongMethodTypeException()
                result
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {

                throw BootstrapMethodError(thrown)
            }

            /**
             * Requires a bootstrap whose first of at least two parameters is Lookup, then adapts
             * its result to the class in arguments[2] through an identity handle. A value that
             * does not fit fails there and is wrapped in BootstrapMethodError.
             */
            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
                var result: Any? = run {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }

                    MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                }

                result
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {

                throw BootstrapMethodError(thrown)
            }

            /**
             * Returns a LinkageError cause as it is. Otherwise IllegalAccessException,
             * NoSuchMethodException and NoSuchFieldException each map to their matching Error
             * type, and every other reflective exception becomes IncompatibleClassChangeError.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                if (thrown.cause is LinkageError) {
                    return thrown.cause as LinkageError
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

                // The cause is the original's own cause if it has one, else the original itself; a
                // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
                // exception.
                error.initCause(thrown.cause ?: thrown)

                return error
            }

            /**
             * Never returns: it rethrows its argument, and the RuntimeException return type only
             * lets callers write throw pass(...) so the compiler sees that branch end.
             */
            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }
}
