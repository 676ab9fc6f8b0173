/*
 * Does the Xposed framework's part and loads the module into SystemUI under Robolectric, then
 * changes sf_rr_mode_event as `settings put global sf_rr_mode_event VALUE` would on a device and
 * prints the notification that was posted. Run it with
 * mvn -B -q test -Dtest=StartInSystemUi -Dsf_rr_mode_event=120:abc [-Dqualifiers=zh]
 */
package io.github.pelrelin.linerxperianot

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.Icon
import android.os.Looper
import android.provider.Settings
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Creates the class named in xposed_init, hands it the process and runs the app's onCreate. */
fun startModule(app: Application, packageName: String = "com.android.systemui", processName: String = packageName) {
    val entry = app.assets.open("xposed_init").bufferedReader().use { it.readLine().trim() }
    val module = Class.forName(entry).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
    module.handleLoadPackage(XC_LoadPackage.LoadPackageParam(packageName, processName))
    XposedHelpers.callMethod(app, "onCreate")
}

/** Writes the setting, lets the main looper run and returns the notification posted, if any. */
fun changeSetting(app: Application, value: String?): Notification? {
    Settings.Global.putString(app.contentResolver, "sf_rr_mode_event", value)
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()
}

@RunWith(RobolectricTestRunner::class)
class StartInSystemUi {

    @Test
    fun start() {
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers("+$it") }
        val app = RuntimeEnvironment.getApplication()
        startModule(app)
        val notification = changeSetting(app, System.getProperty("sf_rr_mode_event"))
        if (notification == null) {
            println("No notification was posted.")
            return
        }
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        println("Title: " + notification.extras.getString(Notification.EXTRA_TITLE))
        println("Text: " + notification.extras.getString(Notification.EXTRA_TEXT))
        println("Channel: " + channel.name)
        println("Small icon: " + if (notification.smallIcon.type == Icon.TYPE_BITMAP) "the module's bitmap" else "the system icon")
    }
}
