/*
 * Tests the module as it runs in SystemUI under Robolectric. Each test starts it with startModule,
 * writes sf_rr_mode_event with changeSetting, and checks the first notification posted. newProcess
 * clears HookEntry.hookInstalled and the hook map before each test so hooks from one test do not
 * carry into the next.
 */
package io.github.pelrelin.linerxperianot

import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.Icon
import android.provider.Settings
import de.robv.android.xposed.XposedHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun observers() =
        shadowOf(app.contentResolver).getContentObservers(Settings.Global.getUriFor("sf_rr_mode_event")).size

    /**
     * Joins title and text so one assertion checks both; a missing extra shows up as "null".
     */
    private fun Notification.text() =
        extras.getString(Notification.EXTRA_TITLE) + " / " + extras.getString(Notification.EXTRA_TEXT)

    // Each test is a new SystemUI process, with nothing hooked or registered yet.
    @Before
    fun newProcess() {
        HookEntry.hookInstalled.set(false)
        XposedHelpers.hooks.clear()
    }

    @Test
    fun loadsIntoSystemUiThroughXposedInit() {
        startModule(app)
        // A value with no colon is the mode whole.
        assertEquals("Refresh Rate / Mode: Dynamic 60/120Hz", changeSetting(app, "auto")?.text())
    }

    @Test
    fun hooksOnlySystemUiMainProcess() {
        startModule(app, "com.android.settings", "com.android.systemui")
        startModule(app, "com.android.systemui", "com.android.systemui:screenshot")
        // Neither another package nor a secondary SystemUI process may register an observer.
        assertEquals(0, observers())
    }

    @Test
    fun registersOneObserverHoweverOftenOnCreateRuns() {
        startModule(app)
        // A second onCreate runs the hooks again, yet the count must stay at one.
        XposedHelpers.callMethod(app, "onCreate")
        assertEquals(1, observers())
    }

    @Test
    fun postsModeBeforeColonWithModuleIcon() {
        startModule(app)
        val notification = changeSetting(app, "120:abc")!!
        assertEquals("Refresh Rate / Mode: Locked 120Hz", notification.text())
        // TYPE_BITMAP means the icon was built from a bitmap rather than a resource.
        assertEquals(Icon.TYPE_BITMAP, notification.smallIcon.type)
    }

    @Test
    fun unknownModeOrAbsentSettingPostsNothing() {
        startModule(app)
        assertNull(changeSetting(app, "90"))
        // The assertions require that no notification exists at all, not just a blank one.
        assertNull(changeSetting(app, null))
    }

    @Test
    fun zhLocaleGivesZhWordsAndChannelKeepsFirstName() {
        startModule(app)
        changeSetting(app, "60")
        RuntimeEnvironment.setQualifiers("+zh")
        assertEquals("\u5237\u65b0\u7387\u63a7\u5236 / \u5237\u65b0\u7387\uff1a\u5168\u5c40\u9501\u5b9a 120Hz", changeSetting(app, "120")?.text())
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // The channel was created by the earlier "60" post, so its English name survives the
        // locale switch.
        assertEquals(listOf("Refresh Rate Alerts"), manager.notificationChannels.map { it.name })
    }
}
