/*
 * Stand-in for the Xposed framework's API: keeps the callbacks hooked on a method and runs them
 * after that method is called through callMethod, as the framework does for any call of it.
 */
package de.robv.android.xposed

import java.lang.reflect.Method

object XposedHelpers {
    internal val hooks = mutableMapOf<Method, MutableList<XC_MethodHook>>()

    /** The last argument is the callback, the ones before it the parameter types. */
    fun findAndHookMethod(clazz: Class<*>, methodName: String, vararg parameterTypesAndCallback: Any) {
        val types = parameterTypesAndCallback.dropLast(1).map { it as Class<*> }.toTypedArray()
        val method = clazz.getDeclaredMethod(methodName, *types)
        hooks.getOrPut(method) { mutableListOf() } += parameterTypesAndCallback.last() as XC_MethodHook
    }

    /** Calls the method and then the callbacks hooked on it or on a method that it overrides. */
    fun callMethod(obj: Any, methodName: String, vararg args: Any?): Any? {
        val methods = generateSequence<Class<*>>(obj.javaClass) { it.superclass }
            .mapNotNull { c -> c.declaredMethods.firstOrNull { it.name == methodName && it.parameterCount == args.size } }
            .toList()
        val result = methods.first().apply { isAccessible = true }.invoke(obj, *args)
        val param = XC_MethodHook.MethodHookParam(obj)
        methods.forEach { method -> hooks[method]?.forEach { it.afterHookedMethod(param) } }
        return result
    }
}
