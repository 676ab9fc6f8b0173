/*
 * Stand-in for the Xposed framework's API, which no registry here serves: the framework calls
 * handleLoadPackage on the module's entry class for each app that it loads.
 */
package de.robv.android.xposed

import de.robv.android.xposed.callbacks.XC_LoadPackage

interface IXposedHookLoadPackage {
    fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam)
}
