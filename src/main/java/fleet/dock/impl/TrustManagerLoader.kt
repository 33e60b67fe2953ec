/*
 * Builds the TLS trust manager, after first running a call site that is linked at runtime and
 * cached. Linking calls a bootstrap method found by reflection. Each outcome, whether a call site,
 * the bootstrap handle or the error from getting either, is kept in one of four atomic slots
 * shared by all callers. Slot 0 is the text site, slot 1 the bootstrap handle and slots 2 and 3
 * the exception sites. The first call pays for linking, and later calls reuse or rethrow what is
 * stored.
 */
package fleet.dock.impl

import fleet.dock.impl.network.createTrustManager
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CoroutineScope

internal object TrustManagerLoader {
    /**
     * Any linkage error from the text site propagates before createTrustManager runs, so no trust
     * manager is built in that case.
     */
    suspend fun CoroutineScope.load(): TrustManager { linkedText(-921981287945762262L, 82609075647382L); return createTrustManager() }

    private fun unwrap(e: IllegalStateException): IllegalStateException = e

    /**
     * Returns whatever the (long, long)String site yields for the two numbers, null included;
     * linking happens only while slot 0 is still empty.
     */
    private fun linkedText(first: Long, second: Long): String? {
        var linked = LinkageCell.cells[0]

        if (linked == null) linked = try {
            // site rejects any result that is not a CallSite or whose target type differs from
            // stringSiteType.
            LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c7", stringSiteType()))
        } catch (error: LinkageError) {
            // Storing the failure makes it permanent for the process: later calls rethrow it from
            // get.
            LinkageCell.keep(0, error = error)
        }

        val result = try {
            ((linked.get() as CallSite).target.invokeExact(first, second) as String?)
        } catch (thrown: Throwable) {
            // Errors and exceptions from the target come out unchanged, since pass only rethrows.
            throw LinkageCell.pass(thrown)
        }

        return result
    }

    /**
     * Threads racing here may each do the reflective lookup, but only the first stored handle or
     * error is kept and returned to all of them.
     */
    private fun bootstrapHandle(): MethodHandle {
        var linked = LinkageCell.cells[1]

        if (linked == null) linked = try {
            LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", bootstrapType()))
        } catch (error: ReflectiveOperationException) {
            // failure converts the reflective exception into a LinkageError so that it can be
            // cached like the other outcomes.
            LinkageCell.keep(1, error = LinkageCell.failure(error))
        } catch (error: LinkageError) {
            LinkageCell.keep(1, error = error)
        }

        return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
        val parameterTypes = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameterTypes)
    }

    private fun stringSiteType(): MethodType {
        val parameterTypes = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(String::class.java, parameterTypes)
    }

    /**
     * Links slot 2 with the (Object, long, long)IllegalStateException type and returns the
     * exception its target builds from p0 and the two numbers.
     */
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
     * A holder set once: get hands back the stored value, or throws the stored error each time it
     * is asked.
     */
    private class LinkageCell private constructor(private val value: Any?, private val error: LinkageError?) {
        fun get(): Any? {
            if (this.error != null) throw this.error
            return this.value
        }

        companion object {
            /**
             * Has four slots, matching indices 0 to 3 used above; an index outside that range
             * throws IndexOutOfBoundsException.
             */
            val cells = AtomicReferenceArray<LinkageCell>(4)

            /**
             * Returns the slot's current cell even when this call lost the race, so an outcome
             * stored by another thread replaces the one computed here.
             */
            fun keep(cell: Int, value: Any? = null, error: LinkageError? = null): LinkageCell {
                cells.compareAndSet(cell, null, LinkageCell(value, error))

                return cells.get(cell)!!
            }

            /**
             * The type check reads arguments[2], so callers must pass lookup, name and type in
             * that order.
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
             * Checks the bootstrap's shape before calling it: fewer than two parameters, or a
             * first parameter other than Lookup, throws BootstrapMethodError without invoking it.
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
             * An IllegalAccessException from findStatic, for instance, becomes IllegalAccessError,
             * with the exception kept as cause when it has none of its own.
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

                error.initCause(thrown.cause ?: thrown)

                return error
            }

            /**
             * Declared with a return type so callers can write throw pass(...); it actually
             * rethrows its argument as is.
             */
            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }
}
