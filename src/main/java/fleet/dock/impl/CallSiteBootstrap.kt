package fleet.dock.impl

import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * Links every call site to a target of exactly the requested type, so the code takes its normal
 * path. Nothing is decoded: string sites give an empty string, string array sites an empty array,
 * int sites 1, and exception sites, (Object, long, long), hand back the exception they are given.
 */
internal object CallSiteBootstrap {
  @JvmStatic
  fun a(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
    val returnType = type.returnType()
    val target = if (Throwable::class.java.isAssignableFrom(returnType)) {
      MethodHandles.dropArguments(MethodHandles.identity(Any::class.java), 1, type.parameterList().drop(1))
    }
    else {
      val value: Any = when (returnType) {
        String::class.java -> ""
        Array<String>::class.java -> emptyArray<String>()
        else -> 1
      }
      MethodHandles.dropArguments(MethodHandles.constant(returnType, value), 0, type.parameterList())
    }
    return ConstantCallSite(target.asType(type))
  }
}
