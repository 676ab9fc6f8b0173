/*
 * Stand-in for the Xposed framework's API: the package and process that the framework is loading.
 */
package de.robv.android.xposed.callbacks

abstract class XC_LoadPackage {
    class LoadPackageParam(val packageName: String, val processName: String)
}
