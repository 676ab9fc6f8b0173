/*
 * Stand-in for the Xposed framework's API: a callback that runs after a hooked method returns.
 */
package de.robv.android.xposed

abstract class XC_MethodHook {
    class MethodHookParam(val thisObject: Any?)

    abstract fun afterHookedMethod(param: MethodHookParam)
}
