/*
 * Shows the quick menu as a bottom-anchored dialog over an activity that exists only to host it,
 * and finishes when the dialog goes away. onCreate builds two id lists from preferences: it drops
 * ids the registry no longer knows, adds pushed defaults once, and appends newly registered ids to
 * the hidden list. The two lists then feed two QuickMenuAdapter grids. Taps dispatch the registry
 * entry's action, and edit-mode moves and drags change the same two lists in place. The dismiss
 * listener writes both lists back as comma-joined ids, and the location toggle finishes its work
 * in onRequestPermissionsResult, where request 1001 leads to 1002.
 */
package pl.dalvorix.reactmap

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import moe.pogo.reactmap.R
import pl.dalvorix.reactmap.floating.FloatingBubbleService
import pl.dalvorix.reactmap.follower.BackgroundLocationReceiver
import pl.dalvorix.reactmap.quickmenu.QuickMenuAction
import pl.dalvorix.reactmap.quickmenu.QuickMenuAdapter
import pl.dalvorix.reactmap.quickmenu.QuickMenuRegistry
import pl.dalvorix.reactmap.webkit.SiteController

/**
 * Quick-menu dialog. The top grid holds the user's chosen shortcut items; the bottom grid
 * (hidden during normal use and only revealed while editing) holds the remaining items.
 * Long-pressing an item enters edit mode, where items in the top grid can be reordered by
 * dragging and items can be tapped to move between the two grids. Order + membership are
 * saved to SharedPreferences when the dialog is dismissed.
 */
class QuickMenuActivity : Activity() {
    /**
     * Read from App.app on every access rather than stored in the activity.
     */
    private val app: App get() = App.app
    private lateinit var visibleRv: RecyclerView
    private lateinit var hiddenSection: View
    private lateinit var doneBtn: View
    private lateinit var hintView: TextView
    /**
     * Both lists are handed to the adapters and changed in place by moveBetween and drag swaps.
     * The dismiss listener joins them with commas, so an id must never contain a comma.
     */
    private lateinit var visible: ArrayList<String>
    private lateinit var hidden: ArrayList<String>
    private lateinit var visibleAdapter: QuickMenuAdapter
    private lateinit var hiddenAdapter: QuickMenuAdapter
    /**
     * Both adapters read this through a lambda. It changes only in setEditMode, which then rebinds
     * every row so the new value is picked up.
     */
    private var editMode = false
    /**
     * Assigned just before show(), so it is set before any tap handler can call dismiss().
     */
    private lateinit var dialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bubble is hidden while the menu is open and shown again by the dismiss listener. If
        // the service instance is null, nothing happens.
        FloatingBubbleService.instance?.bubble?.visibility = View.GONE

        // Count how many times the quick menu has been opened (persisted, up to three).
        // On the third open, refresh the notification.
        val pref = app.pref
        // The counter stops at 3. Opens 1, 2 and 3 store 1, 2 and 3, and only the third refreshes
        // the notification; from then on this block is skipped.
        val clickCount = pref.getInt("notif.click_count", 0)
        if (clickCount < 3) {
            val newCount = clickCount + 1
            pref.edit { putInt("notif.click_count", newCount) }
            if (newCount == 3) SiteController.active?.refreshNotification()
        }

        // Load saved visible/hidden state.
        val savedVisible = pref.getString("quick_menu_visible", null)
        val savedHidden = pref.getString("quick_menu_hidden", null)
        // First launch means neither key has ever been written; after any dismiss both keys exist.
        val isFirstLaunch = savedVisible == null && savedHidden == null
        val visibleList = if (savedVisible != null)
            // Ids the registry no longer has are dropped. For example, a saved "a,x,b" where x was
            // removed from the registry loads as [a, b].
            savedVisible.split(',').filter { it in QuickMenuRegistry.byId }.toCollection(ArrayList())
        else
            QuickMenuRegistry.defaultVisible.toCollection(ArrayList())
        val hiddenList = if (savedHidden != null)
            savedHidden.split(',').filter { it in QuickMenuRegistry.byId }.toCollection(ArrayList())
        else
            QuickMenuRegistry.defaultHidden.toCollection(ArrayList())

        // For an existing layout, push pushed-default entries that are in neither list into
        // visibleList once. Gated by a pref version stamp so this only happens a single time.
        val seedVersion = pref.getInt("quick_menu.seed_applied", 0)
        // On first launch the default lists already reflect the registry, so seeding applies only
        // to layouts saved before. The version stamp 3 marks the seed as done.
        if (!isFirstLaunch && seedVersion < 3) {
            val existing = (visibleList + hiddenList).toMutableSet()
            var dirty = false
            // The existing set also guards against the same id appearing twice in pushedDefaults.
            for (id in QuickMenuRegistry.pushedDefaults) {
                if (id in QuickMenuRegistry.byId && id !in existing) {
                    visibleList += id
                    existing += id
                    dirty = true
                }
            }
            // Writes back only when an id was added; the stamp below is written either way.
            if (dirty) {
                pref.edit {
                    putString("quick_menu_visible", visibleList.joinToString(","))
                    putString("quick_menu_hidden", hiddenList.joinToString(","))
                }
            }
        }
        // Also runs on first launch, so a user who starts with the defaults is never seeded later.
        if (seedVersion < 3) {
            pref.edit { putInt("quick_menu.seed_applied", 3) }
        }

        // Merge any newly registered items that aren't yet in either list.
        val knownIds = (visibleList + hiddenList).toMutableSet()
        // Registry ids found in neither list land at the end of the hidden grid. They are not
        // saved until the dialog is dismissed.
        for (id in QuickMenuRegistry.byId.keys) {
            if (id !in knownIds) hiddenList += id
        }

        visible = visibleList
        hidden = hiddenList

        // The layout is inflated with no parent because the dialog supplies its own container
        // through setView.
        val view = layoutInflater.inflate(R.layout.quick_menu, null)
        visibleRv = view.findViewById(R.id.qm_visible)
        val hiddenRv = view.findViewById<RecyclerView>(R.id.qm_hidden)
        hiddenSection = view.findViewById(R.id.qm_hidden_section)
        doneBtn = view.findViewById(R.id.qm_done)
        hintView = view.findViewById(R.id.qm_hint)

        // Show the hint until it has been shown on three dismissed quick menus.
        val hintCount = pref.getInt("quick_menu_hint_count", 0)
        // The count read here is the one incremented on dismiss. The hint therefore appears on the
        // first three menus that reach dismissal, unless edit mode hides it earlier.
        val showHint = hintCount < 3
        hintView.visibility = if (showHint) View.VISIBLE else View.GONE

        // The visible row grows with how many items it actually holds (1..3) so they stay
        // centered; the hidden list wraps in a fixed 3-column grid.
        visibleRv.layoutManager = GridLayoutManager(this, visible.size.coerceIn(1, 3))
        hiddenRv.layoutManager = GridLayoutManager(this, 3)
        // Re-apply span and inset on every layout, so the inset uses the measured width.
        visibleRv.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            applyVisibleSpan()
        }

        // The visible grid's adapter: its tap handler runs the entry's action, its move callback
        // sends an item to the hidden grid, and its long-press callback enters edit mode and
        // returns true.
        visibleAdapter = QuickMenuAdapter(
            visible,
            true,
            { editMode },
            tap@{ id ->
                val entry = QuickMenuRegistry.byId[id]
                // An id with no registry entry skips the action and just closes the menu.
                if (entry != null) {
                    when (val action = entry.action) {
                        is QuickMenuAction.Builtin ->
                            startActivity(Intent(this, MainActivity::class.java)
                                .setAction(action.intentAction)
                                .putExtra("pl.dalvorix.reactmap.token", app.intentToken))
                        is QuickMenuAction.Url ->
                            startActivity(Intent(this, MainActivity::class.java)
                                .setAction(MainActivity.ACTION_NAVIGATE)
                                .putExtra("url", action.url)
                                .putExtra("pl.dalvorix.reactmap.token", app.intentToken))
                        is QuickMenuAction.LaunchApp -> {
                            // getLaunchIntentForPackage returns null when the package has no
                            // launchable activity visible to this app. In that case a fallback URL
                            // is opened with ACTION_VIEW, or else a toast is shown.
                            val intent = packageManager.getLaunchIntentForPackage(action.packageName)
                            if (intent != null) startActivity(intent)
                            else {
                                if (action.fallbackUrl != null)
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.fallbackUrl)))
                                else Toast.makeText(this, R.string.error_app_not_installed, Toast.LENGTH_SHORT).show()
                            }
                        }
                        QuickMenuAction.ToggleLocation -> {
                            // Turning tracking off needs no permission check; the notification and
                            // rows are refreshed so they show the new state.
                            if (BackgroundLocationReceiver.enabled) {
                                BackgroundLocationReceiver.enabled = false
                                SiteController.active?.refreshNotification()
                                refreshAdapters()
                            } else {
                                // Either fine or coarse location counts as foreground access.
                                val hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED
                                val hasCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED
                                val hasAny = hasFine || hasCoarse
                                val hasBg = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED
                                // There are three cases. With both foreground and background
                                // access, tracking is enabled now. With no foreground access,
                                // request 1001 asks for it, and its result chains to 1002. With
                                // foreground but no background access, 1002 is requested directly,
                                // and tracking is enabled only in its result.
                                when {
                                    hasAny && hasBg -> {
                                        BackgroundLocationReceiver.enabled = true
                                        SiteController.active?.refreshNotification()
                                        refreshAdapters()
                                    }
                                    !hasAny -> ActivityCompat.requestPermissions(
                                        this,
                                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION),
                                        1001)
                                    else -> ActivityCompat.requestPermissions(
                                        this,
                                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                        1002)
                                }
                            }
                            // Toggles keep the menu open.
                            return@tap
                        }
                        QuickMenuAction.ToggleFloating -> {
                            // The stored flag decides the direction. Turning off clears the flag
                            // and stops the service, but keeps the menu open.
                            if (app.pref.getBoolean("floating.enabled", false)) {
                                app.pref.edit { putBoolean("floating.enabled", false) }
                                stopService(Intent(this, FloatingBubbleService::class.java))
                                refreshAdapters()
                            } else if (Settings.canDrawOverlays(this)) {
                                FloatingBubbleService.start(this)
                                refreshAdapters()
                                dialog.dismiss()
                            } else {
                                Toast.makeText(this, R.string.floating_permission_request, Toast.LENGTH_LONG).show()
                                // Without overlay permission the system settings screen for this
                                // package is opened and the menu is closed, so the user toggles
                                // again after granting it.
                                startActivity(Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName")
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                dialog.dismiss()
                            }
                            return@tap
                        }
                    }
                }
                // Close the menu after launching an action or tapping an unknown entry.
                dialog.dismiss()
            },
            { id -> moveBetween(id, toVisible = false) },
            { setEditMode(true); true },
        )
        // The hidden grid's taps do nothing; only its move callback, which brings the item into
        // the visible grid, and its long-press callback act.
        hiddenAdapter = QuickMenuAdapter(
            hidden,
            false,
            { editMode },
            { },                       // no action on tap in the hidden list
            { id -> moveBetween(id, toVisible = true) },
            { setEditMode(true); true },
        )
        visibleRv.adapter = visibleAdapter
        hiddenRv.adapter = hiddenAdapter

        // Drag-to-reorder within the visible grid.
        val touch = object : ItemTouchHelper.Callback() {
            override fun isLongPressDragEnabled() = true
            override fun isItemViewSwipeEnabled() = false
            // Drags are allowed in all four directions because items sit in a grid. Swipe flags
            // are 0, which matches isItemViewSwipeEnabled returning false.
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
                makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder,
                                t: RecyclerView.ViewHolder): Boolean {
                // Only the visible grid has this helper attached, so the adapter here is always
                // visibleAdapter.
                val adapter = rv.adapter as QuickMenuAdapter
                // The list is shifted first so the adapter's data matches the move it is notified
                // of.
                adapter.swap(vh.bindingAdapterPosition, t.bindingAdapterPosition)
                adapter.notifyItemMoved(vh.bindingAdapterPosition, t.bindingAdapterPosition)
                return true
            }
            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
        }
        ItemTouchHelper(touch).attachToRecyclerView(visibleRv)

        doneBtn.setOnClickListener { setEditMode(false) }

        val builder = MaterialAlertDialogBuilder(this)
        builder.setView(view)
        // Every way the dialog closes passes through here, so this is the single place the layout
        // is saved before the activity finishes.
        builder.setOnDismissListener {
            pref.edit {
                putString("quick_menu_visible", visible.joinToString(","))
                putString("quick_menu_hidden", hidden.joinToString(","))
            }
            // The count is bumped only if the hint was shown on this open. For example, 2 becomes
            // 3, and the hint is hidden from the next open on.
            if (showHint) pref.edit { putInt("quick_menu_hint_count", hintCount + 1) }
            FloatingBubbleService.instance?.bubble?.visibility = View.VISIBLE
            // The activity has no UI of its own, so it ends with the dialog.
            finish()
        }
        dialog = builder.create()
        dialog.show()
        // Anchor the dialog to the bottom center.
        dialog.window?.attributes?.let { lp ->
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // A y of 0 places the dialog flush against the bottom edge with no extra offset.
            lp.y = 0
            dialog.window?.attributes = lp
        }
    }

    /**
     * Request codes 1001 and 1002 are the ones the location toggle and this method pass to
     * requestPermissions.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1001 -> {
                // Any single grant is enough; for example, coarse granted with fine denied still
                // moves on to the background request.
                if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                    // Foreground granted — kick off background request next.
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 1002)
                } else {
                    Toast.makeText(this, R.string.error_missing_location_permission, Toast.LENGTH_LONG).show()
                }
            }
            1002 -> {
                // Request 1002 asks for one permission, so only the first result is checked; an
                // empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    BackgroundLocationReceiver.enabled = true
                    SiteController.active?.refreshNotification()
                    refreshAdapters()
                } else {
                    Toast.makeText(this, R.string.error_missing_location_permission, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Sets the visible grid's span to its item count (1..3) and pads it on both sides so the
     * items stay centered.
     */
    private fun applyVisibleSpan() {
        // An empty list still gets one span, since GridLayoutManager needs at least one.
        val n = visible.size.coerceIn(1, 3)
        val flm = visibleRv.layoutManager as GridLayoutManager
        // Setting the span and padding only when they change keeps calls from the layout listener
        // from triggering another layout each pass.
        if (flm.spanCount != n) flm.spanCount = n
        val width = visibleRv.width
        // The insets keep each column one third of the width. For a 900px width: one item gives
        // 900*2/6 = 300 per side, leaving a 300px column; two items give 150 per side, leaving two
        // 300px columns; three items give 0. Before the first measure the width is 0, so there is
        // no inset until the listener runs again.
        val inset = if (width > 0) width * (3 - n) / 6 else 0
        if (visibleRv.paddingStart != inset || visibleRv.paddingEnd != inset)
            visibleRv.setPaddingRelative(inset, visibleRv.paddingTop, inset, visibleRv.paddingBottom)
    }

    /**
     * Rebinds every row in both grids without changing the lists, so rows that show toggle state
     * redraw after it changes.
     */
    private fun refreshAdapters() {
        visibleAdapter.notifyItemRangeChanged(0, visibleAdapter.itemCount)
        hiddenAdapter.notifyItemRangeChanged(0, hiddenAdapter.itemCount)
    }

    /** Move [id] between halves (tap). Inserted at the end; reorder afterwards by dragging. */
    private fun moveBetween(id: String, toVisible: Boolean) {
        if (toVisible) {
            // An id missing from the source list is ignored, so a repeated callback for an item
            // already moved does nothing.
            val idx = hidden.indexOf(id).takeIf { it >= 0 } ?: return
            hidden.removeAt(idx)
            visible.add(id)
            // The removal is reported at its old index, and the insertion at the new last index of
            // the target list.
            hiddenAdapter.notifyItemRemoved(idx)
            visibleAdapter.notifyItemInserted(visible.size - 1)
        } else {
            val idx = visible.indexOf(id).takeIf { it >= 0 } ?: return
            visible.removeAt(idx)
            hidden.add(id)
            visibleAdapter.notifyItemRemoved(idx)
            hiddenAdapter.notifyItemInserted(hidden.size - 1)
        }
        // Keep the visible row's count + centering in step with the new item count.
        applyVisibleSpan()
    }

    private fun setEditMode(on: Boolean) {
        // Does nothing when the mode is unchanged, so a long press while already editing causes no
        // rebind.
        if (editMode == on) return
        editMode = on
        hiddenSection.visibility = if (on) View.VISIBLE else View.GONE
        doneBtn.visibility = if (on) View.VISIBLE else View.GONE
        // The hint is hidden when either mode is entered and is not brought back when editing
        // ends.
        hintView.visibility = View.GONE
        // Rebind so the items reflect the new mode.
        visibleAdapter.notifyItemRangeChanged(0, visibleAdapter.itemCount)
        hiddenAdapter.notifyItemRangeChanged(0, hiddenAdapter.itemCount)
    }

}
