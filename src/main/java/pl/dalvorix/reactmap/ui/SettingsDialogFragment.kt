/*
 * Builds a dialog whose controls write straight to the app preferences and apply each change at
 * once, with no save step. A spinner picks the start service, and bind wires each switch to a
 * boolean key and a follow-up action, such as reapplying fullscreen or refreshing the
 * notification. A caller may set a result key with key; on dismiss, the arguments bundle is sent
 * back under that key through the parent fragment manager. Arg is a parcelable boolean stored as
 * an int.
 */
package pl.dalvorix.reactmap.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import moe.pogo.reactmap.R
import pl.dalvorix.reactmap.App
import pl.dalvorix.reactmap.MainActivity
import pl.dalvorix.reactmap.StartServices
import pl.dalvorix.reactmap.update.UpdateChecker
import pl.dalvorix.reactmap.webkit.SiteController

/** The settings that the app reads, changed in place, and the manual update check. */
class SettingsDialogFragment : DialogFragment() {
    data class Arg(val value: Boolean) : Parcelable {
        /**
         * Written as 1 or 0, and read back as true for any non-zero int.
         */
        constructor(parcel: Parcel) : this(parcel.readInt() != 0)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(if (value) 1 else 0)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Arg> = object : Parcelable.Creator<Arg> {
                override fun createFromParcel(parcel: Parcel) = Arg(parcel)

                override fun newArray(size: Int) = arrayOfNulls<Arg>(size)
            }
        }
    }

    /**
     * The cast throws when the dialog is shown over any activity other than MainActivity.
     */
    private val main get() = requireActivity() as MainActivity

    /** Sets the key under which the dialog reports its result when it closes. */
    fun key(resultKey: String = javaClass.name) =
        (arguments ?: Bundle().also { arguments = it }).putString(KEY_RESULT, resultKey)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val pref = App.app.pref
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)

        val services = StartServices.entries
        // Read on each call, so comparisons use the stored value rather than the one from when the
        // dialog opened.
        fun current() = StartServices.byId(pref.getString("start_map.service", null))
        view.findViewById<Spinner>(R.id.settings_start_service).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                services.map { getString(it.titleRes) })
            // Set before the listener is attached.
            setSelection(services.indexOf(current()))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                    val service = services[position]
                    // The spinner also reports its first selection, and an unchanged choice
                    // returns early, so the page is not reloaded for it.
                    if (service == current()) return
                    pref.edit { putString("start_map.service", service.id) }
                    // Reloads the current fragment's web view, if there is one, at activeUrl.
                    main.currentFragment?.web?.loadUrl(App.app.activeUrl)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        }
        // Defaults to true; applies fullscreen to the activity and then reapplies the insets in
        // the current page.
        bind(view, R.id.settings_fullscreen, "fullscreen") {
            main.applyFullscreen()
            main.currentFragment?.insetInjector?.apply()
        }
        bind(view, R.id.settings_status_bar_icon, "notification.status_bar_icon") { refreshNotification() }
        // keep_alive is the only switch here that defaults to false.
        bind(view, R.id.settings_keep_alive, "notification.keep_alive", false) { refreshNotification() }
        bind(view, R.id.settings_weather, "accuweather.notification") { refreshNotification() }
        view.findViewById<View>(R.id.settings_check_update).setOnClickListener {
            val activity = main
            // Launched in the scope of the activity captured just before, so the check is not tied
            // to the dialog's lifetime.
            activity.lifecycleScope.launch { UpdateChecker.checkManual(activity) }
        }

        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.config_dialog_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    private fun bind(view: View, id: Int, key: String, default: Boolean = true, onChange: () -> Unit) {
        view.findViewById<CompoundButton>(id).apply {
            // The saved value is shown before the listener is attached, so this neither writes the
            // preference nor runs onChange.
            isChecked = App.app.pref.getBoolean(key, default)
            setOnCheckedChangeListener { _, checked ->
                App.app.pref.edit { putBoolean(key, checked) }
                onChange()
            }
        }
    }

    private fun refreshNotification() {
        SiteController.active?.refreshNotification()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val args = arguments ?: return
        // Nothing is sent without arguments or a result key; otherwise the whole arguments bundle
        // is the result.
        args.getString(KEY_RESULT)?.let { parentFragmentManager.setFragmentResult(it, args) }
    }

    companion object {
        private const val KEY_RESULT = "key"
    }
}
