/*
 * Robolectric tests of QuickMenuActivity, whose dialog shows a visible and a hidden grid of entry
 * ids read from preferences. Each open() builds a new activity and takes the latest dialog, so
 * tests reopen it to see saved state. Outside edit mode, taps start MainActivity with intents that
 * carry the token. A long press enters edit mode, where taps move entries between grids.
 * Dismissing saves quick_menu_visible and quick_menu_hidden as comma-separated ids.
 */
package pl.dalvorix.reactmap

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.ItemTouchHelper
import moe.pogo.reactmap.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import pl.dalvorix.reactmap.floating.FloatingBubbleService
import pl.dalvorix.reactmap.follower.BackgroundLocationReceiver
import pl.dalvorix.reactmap.quickmenu.QuickMenuAdapter
import pl.dalvorix.reactmap.quickmenu.QuickMenuRegistry

/** Jobs 7 and 8: the quick menu and the floating bubble. */
class QuickMenuTest : AppTest() {
    private lateinit var activity: QuickMenuActivity
    private lateinit var dialog: Dialog
    /**
     * A getter, so each use reads App.app.pref as it is then.
     */
    private val pref get() = App.app.pref

    private fun open() {
        activity = Robolectric.buildActivity(QuickMenuActivity::class.java).setup().get()
        // The latest dialog is the one the new activity has just shown.
        dialog = ShadowDialog.getLatestDialog()
    }

    private fun grid(id: Int) = TestSupport.quickMenuGrid(dialog, id)

    /**
     * toList copies the adapter's ids, so later edits in the dialog leave this result unchanged.
     */
    private fun items(id: Int) = (grid(id).adapter as QuickMenuAdapter).items.toList()
    /**
     * The non-null assertion fails the test when the entry is not in that grid.
     */
    private fun item(id: Int, entry: String): View = TestSupport.quickMenuItem(dialog, id, entry)!!
    private fun tap(entry: String, id: Int = R.id.qm_visible) {
        item(id, entry).performClick()
        TestSupport.idle()
    }

    private fun dismiss() {
        dialog.dismiss()
        TestSupport.idle()
    }
    /**
     * A missing key throws here, so every call also asserts that the layout was written.
     */
    private fun saved(key: String) = pref.getString(key, null)!!.split(',')

    @Test
    fun showsTheDefaultGridsAndActionsReachMainWithTheToken() {
        open()
        assertEquals(QuickMenuRegistry.defaultVisible, items(R.id.qm_visible))
        assertEquals(QuickMenuRegistry.defaultHidden, items(R.id.qm_hidden))
        assertEquals("Map", item(R.id.qm_visible, "map").findViewById<TextView>(R.id.qm_label).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.qm_hidden_section).visibility)
        // Tapping stats sends ACTION_NAVIGATE with the stats URL and the token, closes the dialog
        // and finishes the activity. The unchanged default layout is still saved.
        tap("stats")
        val intent = shadowOf(App.app).nextStartedActivity
        assertEquals(MainActivity.ACTION_NAVIGATE, intent.action)
        assertEquals("https://stats.mapsite.example", intent.getStringExtra("url"))
        assertEquals(App.app.intentToken, intent.getStringExtra("pl.dalvorix.reactmap.token"))
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
        assertEquals(QuickMenuRegistry.defaultVisible, saved("quick_menu_visible"))

        open()
        tap("map")
        assertEquals(MainActivity.ACTION_SHOW_MAP, shadowOf(App.app).nextStartedActivity.action)
    }

    @Test
    fun editModeMovesAndReordersItemsAndSavesOnDismiss() {
        open()
        // The long press returns true and enters edit mode: the hidden section shows and items get
        // an overlay. Taps then move stats to hidden and raid1 to the end of visible instead of
        // running them.
        assertTrue(item(R.id.qm_visible, "map").performLongClick())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.qm_hidden_section).visibility)
        assertEquals(View.VISIBLE, item(R.id.qm_visible, "map").findViewById<View>(R.id.qm_overlay).visibility)
        tap("stats")
        tap("raid1", R.id.qm_hidden)
        // A drag onto the item below, as ItemTouchHelper reports it.
        val rv = grid(R.id.qm_visible)
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        // The callback is taken from ItemTouchHelper's private mCallback field by reflection.
        // onMove from position 0 to 3 is what a drag reports.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onMove(rv, rv.findViewHolderForAdapterPosition(0)!!, rv.findViewHolderForAdapterPosition(3)!!)
        assertTrue(dialog.isShowing)
        // Done leaves edit mode but keeps the dialog open, since the layout is saved only on
        // dismiss.
        dialog.findViewById<View>(R.id.qm_done).performClick()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.qm_hidden_section).visibility)
        dismiss()
        // Expected order traced: the defaults without stats, raid1 appended, then the item at
        // index 0 moved to index 3.
        val visible = QuickMenuRegistry.defaultVisible.toMutableList().apply { remove("stats"); add("raid1"); add(3, removeAt(0)) }
        assertEquals(visible, saved("quick_menu_visible"))
        assertEquals(QuickMenuRegistry.defaultHidden - "raid1" + "stats", saved("quick_menu_hidden"))
    }

    @Test
    fun layoutRulesSeedOnceDropUnknownAndHideNewEntries() {
        pref.edit { putString("quick_menu_visible", "map,gone"); putString("quick_menu_hidden", "raid1") }
        open()
        // The unknown id gone is dropped, and seeding appends diadem and notifications to visible.
        // Every other registry entry sits in hidden after raid1, so the two grids together cover
        // byId exactly, and seed version 3 is stored.
        assertEquals(listOf("map", "diadem", "notifications"), items(R.id.qm_visible))
        assertEquals("raid1", items(R.id.qm_hidden).first())
        assertEquals(QuickMenuRegistry.byId.keys, (items(R.id.qm_visible) + items(R.id.qm_hidden)).toSet())
        assertEquals(3, pref.getInt("quick_menu.seed_applied", 0))
        dismiss()

        // Seeded once: a pushed default the user removed stays removed.
        pref.edit { putString("quick_menu_visible", "map") }
        open()
        // With seed 3 already applied, the user's removal of diadem and notifications holds.
        assertEquals(listOf("map"), items(R.id.qm_visible))
        dismiss()
        // After two dismissals the counter is 2. The third open still shows the hint and the
        // fourth does not, and the counter ends at 3.
        assertEquals(2, pref.getInt("quick_menu_hint_count", 0))
        open()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.qm_hint).visibility)
        dismiss()
        open()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.qm_hint).visibility)
        dismiss()
        assertEquals(3, pref.getInt("quick_menu_hint_count", 0))
        assertEquals(3, pref.getInt("notif.click_count", 0))
    }

    @Test
    fun locationToggleAsksForegroundThenBackground() {
        open()
        tap("location")
        // Tapping location asks with request code 1001. A -1 (denied) result shows the
        // missing-permission toast; 0 (granted) moves on to the background request, 1002.
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
        assertEquals(App.app.getString(R.string.error_missing_location_permission), ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        assertEquals(1002, shadowOf(activity).lastRequestedPermission.requestCode)
        TestSupport.grantLocation()
        activity.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), intArrayOf(0))
        // Granting background enables the receiver and activates the item. A second tap turns it
        // off and leaves the dialog open.
        assertTrue(BackgroundLocationReceiver.enabled)
        assertTrue(item(R.id.qm_visible, "location").isActivated)
        tap("location")
        assertFalse(BackgroundLocationReceiver.enabled)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun missingAppFallsBackToItsPageOrSaysSo() {
        pref.edit { putString("quick_menu_visible", "discord,pokemongo"); putString("quick_menu_hidden", "") }
        open()
        tap("discord")
        // discord falls back to its web page; pokemongo instead shows the not-installed toast.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.com")).data, shadowOf(App.app).nextStartedActivity.data)
        open()
        tap("pokemongo")
        assertEquals(App.app.getString(R.string.error_app_not_installed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun floatingToggleStartsTheBubbleWhichOpensTheMenu() {
        pref.edit { putString("quick_menu_visible", "floating"); putString("quick_menu_hidden", "") }
        open()
        tap("floating")
        // Without overlay permission, the tap opens the overlay settings and starts no service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(App.app).nextStartedActivity.action)
        assertNull(shadowOf(App.app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        open()
        tap("floating")
        assertEquals(ComponentName(App.app, FloatingBubbleService::class.java), shadowOf(App.app).nextStartedService.component)
        // Creating the service by hand attaches the bubble, and clicking the bubble opens the
        // quick menu.
        val service = Robolectric.buildService(FloatingBubbleService::class.java).create()
        val bubble = FloatingBubbleService.instance!!.bubble!!
        assertTrue(bubble.isAttachedToWindow)
        bubble.performClick()
        assertEquals(ComponentName(App.app, QuickMenuActivity::class.java), shadowOf(App.app).nextStartedActivity.component)

        open()
        // The bubble hides while the menu shows. Tapping floating stores floating.enabled false
        // and stops the service; dismissing shows the bubble again until destroy detaches it and
        // clears instance.
        assertEquals(View.GONE, bubble.visibility)
        tap("floating")
        assertFalse(pref.getBoolean("floating.enabled", true))
        assertEquals(ComponentName(App.app, FloatingBubbleService::class.java), shadowOf(App.app).nextStoppedService.component)
        dismiss()
        assertEquals(View.VISIBLE, bubble.visibility)
        service.destroy()
        assertNull(FloatingBubbleService.instance)
        assertFalse(bubble.isAttachedToWindow)
    }
}
