package fleet.dock.impl

import fleet.util.serialization.defaultJson
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer

suspend inline fun <reified T> receiveJson(json: String): T =
  defaultJson.decodeFromString(defaultJson.serializersModule.serializer<T>(), json)

@Suppress("NOTHING_TO_INLINE")
private inline fun CoroutineScope.runHttpBody(crossinline body: suspend CoroutineScope.(String, Int) -> Unit, realHost: String, realPort: Int) {
  // The body runs in a new coroutine, so this returns without waiting for it.
  launch {
    body(realHost, realPort)
  }
}

/**
 * Links the call site into cell 0 on first use, then calls its target with both longs; a link
 * failure stays cached and is rethrown.
 */
private fun siteString(p0: Long, p1: Long): String? =
  (CallSiteLinkage.cells.get(0) ?: try {
    CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00C7", stringType()), null)
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(0, null, error)
  }).get().let { (it as CallSite).target.invokeExact(p0, p1) as String? }

private fun bootstrapHandle(): MethodHandle =
  (CallSiteLinkage.cells.get(1) ?: try {
    // Reflective lookup failures become LinkageErrors so they are cached in cell 1 like any other
    // link failure.
    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", bootstrapType()), null)
  } catch (error: ReflectiveOperationException) {
    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(1, null, error)
  }).get().let { it as MethodHandle }

private fun bootstrapType(): MethodType =
  MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

private fun stringType(): MethodType = MethodType.methodType(String::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
