/*
 * A Robolectric test that opens the settings dialog with a CONFIGURE intent carrying the token,
 * then checks that each control acts immediately. Fullscreen empties the inset style, and three
 * switches reshape notification 1: the status bar icon moves it to control_silent, keep alive
 * makes it ongoing, and weather drops the Weather action. The start-service spinner saves diadem
 * and loads its URL, and the update check ends in a snackbar naming 2.10.0.
 */
package pl.dalvorix.reactmap

import android.app.Notification
import android.widget.CompoundButton
import android.widget.Spinner
import moe.pogo.reactmap.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.dalvorix.reactmap.ui.SettingsDialogFragment

/** Job 12: the settings dialog that CONFIGURE opens. */
class SettingsDialogTest : AppTest() {
    @Test
    fun settingsTakeEffectAtOnce() {
        TestSupport.onboard()
        val activity = TestSupport.startMain().get()
        activity.handleIntent(android.content.Intent(MainActivity.ACTION_CONFIGURE).putExtra("pl.dalvorix.reactmap.token", App.app.intentToken))
        TestSupport.idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("config") as SettingsDialogFragment).dialog!!
        val web = shadowOf(activity.currentFragment!!.web)
        // Each toggle idles afterwards, so assertions see both the preference and its applied
        // effect.
        fun toggle(id: Int) = dialog.findViewById<CompoundButton>(id).performClick().also { TestSupport.idle() }
        // Read again on each call, so each assertion sees notification 1 as it is after the latest
        // toggle.
        fun control() = shadowOf(App.app.nm).getNotification(1)

        toggle(R.id.settings_fullscreen)
        assertFalse(App.app.pref.getBoolean("fullscreen", true))
        assertTrue(web.lastEvaluatedJavascript.contains("style.textContent = \"\""))
        toggle(R.id.settings_status_bar_icon)
        assertEquals("control_silent", control().channelId)
        toggle(R.id.settings_keep_alive)
        assertTrue(control().flags and Notification.FLAG_ONGOING_EVENT != 0)
        toggle(R.id.settings_weather)
        assertFalse(control().actions.any { it.title == "Weather" })

        val spinner = dialog.findViewById<Spinner>(R.id.settings_start_service)
        // Selecting by diadem's index in StartServices.entries keeps the test aligned with that
        // enum's order.
        spinner.setSelection(StartServices.entries.indexOf(StartServices.byId("diadem")))
        TestSupport.idle()
        assertEquals("diadem", App.app.pref.getString("start_map.service", null))
        assertEquals("https://maps-beta.mapsite.example", web.lastLoadedUrl)

        dialog.findViewById<android.view.View>(R.id.settings_check_update).performClick()
        assertEquals("2.10.0 is the latest version.", TestSupport.awaitSnackbar(activity, "2.10.0 is the latest version."))
    }
}
