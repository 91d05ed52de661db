/*
 * Checks the control notification the map screen posts with id 1: its channel, actions, text and
 * intents, how settings change them, and when it goes away. Each test onboards and starts
 * MainActivity through TestSupport, then changes preferences and calls
 * SiteController.refreshNotification to rebuild it.
 */
package pl.dalvorix.reactmap

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import androidx.core.content.edit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.dalvorix.reactmap.webkit.SiteController

/** Job 6: the control notification the map screen posts. */
class ControlNotificationTest : AppTest() {
    /**
     * Read by id 1 from the shadow NotificationManager; null once it is cancelled.
     */
    private fun control(): Notification? = shadowOf(App.app.nm).getNotification(1)
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun postedOnStartOpensTheQuickMenuAndGoesOnStop() {
        TestSupport.onboard()
        val controller = TestSupport.startMain()
        val n = control()!!
        assertEquals("control", n.channelId)
        assertEquals(listOf("Panel", "Weather", "Settings"), n.actions.map { it.title.toString() })
        assertEquals("Tap for the quick menu", text(n))
        // Tapping the body opens QuickMenuActivity.
        assertEquals(ComponentName(App.app, QuickMenuActivity::class.java), shadowOf(n.contentIntent).savedIntent.component)
        val settings = shadowOf(n.actions[2].actionIntent).savedIntent
        assertEquals(MainActivity.ACTION_CONFIGURE, settings.action)
        // The settings action carries the app's intentToken as an extra.
        assertEquals(App.app.intentToken, settings.getStringExtra("pl.dalvorix.reactmap.token"))
        // Stopping the activity removes the notification when nothing keeps it.
        controller.pause().stop()
        assertNull(control())
    }

    @Test
    fun textChannelAndKeepAliveFollowTheSettings() {
        TestSupport.onboard()
        val controller = TestSupport.startMain()
        val site = SiteController.active!!
        // Changed preferences take effect only after refreshNotification below.
        App.app.pref.edit { putInt("notif.click_count", 3); putBoolean("notification.status_bar_icon", false) }
        site.refreshNotification()
        // With these two settings the silent channel is used and there is no text.
        assertEquals("control_silent", control()!!.channelId)
        assertNull(text(control()))
        App.app.pref.edit { putBoolean("location.follow", true) }
        site.refreshNotification()
        assertEquals("Sharing your location", text(control()))
        // While following, the notification is ongoing, so it cannot be swiped away.
        assertTrue(control()!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        App.app.pref.edit { putInt("notif.click_count", 0); putBoolean("accuweather.notification", false) }
        site.refreshNotification()
        assertEquals("Sharing your location. Tap for the quick menu", text(control()))
        // Turning the weather notification off removes the Weather action; with click_count back
        // at 0 the quick-menu hint is appended to the status text.
        assertEquals(listOf("Panel", "Settings"), control()!!.actions.map { it.title.toString() })
        // Following keeps it after the screen stops.
        controller.pause().stop()
        assertEquals("control_silent", control()!!.channelId)
    }

    @Test
    fun asksForThePermissionAndPostsOnceGranted() {
        // Onboarded but without POST_NOTIFICATIONS granted, nothing is posted and the permission
        // is requested instead.
        App.app.pref.edit { putBoolean("onboarded", true) }
        val activity = TestSupport.startMain().get()
        assertNull(control())
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        shadowOf(App.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 0 is PERMISSION_GRANTED; idling lets the main looper post the notification.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        TestSupport.idle()
        assertEquals("control", control()!!.channelId)
    }
}
