/*
 * Runs inside the SystemUI process under Xposed and, once Application.onCreate has finished,
 * registers a RefreshRateObserver on the global setting sf_rr_mode_event. The observer is bound to
 * a main-looper Handler, so its callbacks arrive on the main thread. A process-wide atomic flag
 * keeps registration to a single time, even if the hook fires more than once.
 */
package io.github.pelrelin.linerxperianot

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.util.concurrent.atomic.AtomicBoolean

class HookEntry : IXposedHookLoadPackage {

    companion object {
        /**
         * JvmField exposes this as a static field; compareAndSet on it lets only the first caller
         * register the observer.
         */
        @JvmField
        val hookInstalled = AtomicBoolean(false)
    }

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        // Both package and process name must match, so other processes of the same package are
        // skipped.
        if (lpparam.packageName != "com.android.systemui" || lpparam.processName != "com.android.systemui") return

        XposedHelpers.findAndHookMethod(
            Application::class.java,
            "onCreate",
            object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    // Register the observer only once per process
                    if (!hookInstalled.compareAndSet(false, true)) return
                    val context = (param.thisObject as Context).applicationContext
                    // Posting to the main looper makes onChange run on the main thread.
                    val handler = Handler(Looper.getMainLooper())
                    // Passing false for descendants means only this exact setting URI triggers
                    // callbacks.
                    context.contentResolver.registerContentObserver(
                        Settings.Global.getUriFor("sf_rr_mode_event"),
                        false,
                        RefreshRateObserver(context, this@HookEntry, handler)
                    )
                }
            }
        )
    }
}
