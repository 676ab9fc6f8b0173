/*
 * Turns changes of the global setting sf_rr_mode_event into a short, silent heads-up notification
 * posted from SystemUI. Each change re-reads the setting and keeps the text before any colon as
 * the mode. Only the modes auto, 60 and 120 produce a message, worded in zh or English according
 * to the device locale. The notification channel is created on first use. The small icon is
 * rendered from the module's own drawable, with a system icon used when that fails.
 */
package io.github.pelrelin.linerxperianot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.os.Handler
import android.provider.Settings
import java.util.Locale

class RefreshRateObserver(
    private val context: Context,
    private val hookEntry: HookEntry,
    handler: Handler
) : ContentObserver(handler) {

    /**
     * Returns without posting when the setting is absent or the mode is unrecognised.
     */
    override fun onChange(selfChange: Boolean) {
        val cmd = Settings.Global.getString(context.contentResolver, "sf_rr_mode_event") ?: return
        // For example, the value "120:abc" yields the mode "120", while a value with no colon is
        // used whole.
        val colonIndex = cmd.indexOf(":")
        val mode = if (colonIndex != -1) cmd.substring(0, colonIndex) else cmd

        // Only the language code is compared, so zh-CN and zh-TW both select the zh strings.
        val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        val isZh = locale.language
            .equals("zh", ignoreCase = true)

        val title = if (isZh)
            "\u5237\u65b0\u7387\u63a7\u5236"
        else
            "Refresh Rate"

        val channelName = if (isZh)
            "\u5237\u65b0\u7387\u6a21\u5f0f\u63d0\u793a"
        else
            "Refresh Rate Alerts"

        val msg = when (mode) {
            "auto" -> if (isZh) "\u5237\u65b0\u7387\uff1a\u52a8\u6001\u89e6\u63a7 60/120Hz" else "Mode: Dynamic 60/120Hz"
            "60" -> if (isZh) "\u5237\u65b0\u7387\uff1a\u5168\u5c40\u9501\u5b9a 60Hz" else "Mode: Locked 60Hz"
            "120" -> if (isZh) "\u5237\u65b0\u7387\uff1a\u5168\u5c40\u9501\u5b9a 120Hz" else "Mode: Locked 120Hz"
            else -> return
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = "sf_rr_headsup_silent"
        // The channel is created only when it is absent, so the name and settings from the first
        // call persist after later locale changes.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // A null sound on a high-importance channel gives a heads-up that makes no sound.
                setSound(
                    null,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
                enableVibration(false)
                enableLights(false)
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // The notification is removed after 5000 ms, and setOnlyAlertOnce(false) lets each update
        // alert again.
        val builder = Notification.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(msg)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setTimeoutAfter(5000L)

        // Render the module's drawable into a bitmap icon; fall back to a system icon on failure
        var smallIcon: Icon? = null
        try {
            // The drawable is looked up in the module's package rather than in SystemUI's
            // resources.
            val modContext = context.createPackageContext(
                "io.github.pelrelin.linerxperianot",
                Context.CONTEXT_IGNORE_SECURITY
            )
            val resId = modContext.resources.getIdentifier(
                "ic_notif_rr",
                "drawable",
                "io.github.pelrelin.linerxperianot"
            )
            // getIdentifier returns 0 when the drawable is not found, which leaves smallIcon null.
            if (resId != 0) {
                val drawable = modContext.getDrawable(resId)
                if (drawable != null) {
                    val density = context.resources.displayMetrics.density
                    // The size is 24dp in pixels, but never below 48: density 3.0 gives 72, while
                    // density 1.0 gives 24, which is raised to 48.
                    val size = (24 * density).toInt().let { if (it < 48) 48 else it }
                    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    smallIcon = Icon.createWithBitmap(bitmap)
                }
            }
        } catch (_: Throwable) {}

        // Any exception above also leaves smallIcon null, so the system info icon is used instead.
        if (smallIcon != null) {
            builder.setSmallIcon(smallIcon)
        } else {
            builder.setSmallIcon(android.R.drawable.ic_dialog_info)
        }

        // Using a fixed ID means each post replaces the previous notification instead of stacking
        // a new one.
        notificationManager.notify(202611, builder.build())
    }
}
