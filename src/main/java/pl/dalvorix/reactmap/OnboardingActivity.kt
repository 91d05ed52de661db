/*
 * Walks the user through granting notification and location access before the main screen can be
 * reached. Button clicks either launch runtime permission prompts or open system settings, and
 * every prompt callback plus each onResume calls refreshState, which re-reads the live permission
 * state to redraw labels, strokes and the start button. Location runs in two steps: foreground
 * fine or coarse first, then background only after a foreground grant. Only notification access
 * gates the start button, and finishing stores the "onboarded" preference and hands off to
 * MainActivity. The launchers are created as property initializers because the result API requires
 * registration before the activity starts.
 */
package pl.dalvorix.reactmap

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import moe.pogo.reactmap.R

class OnboardingActivity : FragmentActivity() {

    val nm by lazy { NotificationManagerCompat.from(this) }
    lateinit var notifBtn: MaterialButton
    lateinit var locBtn: MaterialButton
    lateinit var startBtn: MaterialButton
    lateinit var startHint: TextView

    /**
     * A denied notification prompt sends the user to the app's notification settings, and the UI
     * is refreshed either way.
     */
    val requestNotif =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                openAppNotifSettings()
            }
            refreshState()
        }

    /**
     * If either fine or coarse came back granted, the background request follows straight away and
     * its callback does the refresh; otherwise the refresh happens here.
     */
    val requestLoc =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.values.any { it }) {
                requestBg.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            } else {
                refreshState()
            }
        }

    val requestBg =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { refreshState() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_onboarding)

        // Pad the scroll view by the system bar insets.
        val scroll = findViewById<View>(R.id.onboarding_scroll)
        // Insets are returned unchanged after padding, so they keep propagating.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        notifBtn = findViewById(R.id.btn_onboarding_notif)
        locBtn = findViewById(R.id.btn_onboarding_loc)
        startBtn = findViewById(R.id.btn_onboarding_start)
        startHint = findViewById(R.id.text_onboarding_start_hint)

        notifBtn.setOnClickListener { onNotifClick() }

        locBtn.setOnClickListener {
            // True when either fine or coarse location is granted.
            val fineGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            // Foreground granted but no background gives the background prompt; both granted opens
            // the app details screen; neither asks for fine and coarse together.
            when {
                fineGranted &&
                        checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED -> {
                    requestBg.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
                fineGranted -> {
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(android.net.Uri.parse("package:$packageName"))
                    )
                }
                else -> {
                    requestLoc.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                }
            }
        }

        startBtn.setOnClickListener {
            // With notifications off, the click re-enters the notification flow instead of
            // finishing onboarding.
            if (!nm.areNotificationsEnabled()) {
                onNotifClick()
                return@setOnClickListener
            }
            // The flag is written before MainActivity starts, and finish drops this screen from
            // the back stack.
            App.app.pref.edit { putBoolean("onboarded", true) }
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    fun onNotifClick() {
        if (nm.areNotificationsEnabled()) {
            openAppNotifSettings()
            return
        }
        // Below API 33 there is no POST_NOTIFICATIONS runtime permission, so settings is the only
        // route.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            openAppNotifSettings()
            return
        }
        // Once asked and denied without rationale, only the settings screen can grant it.
        val asked = App.app.pref.getBoolean(KEY_NOTIF_ASKED, false)
        // First visit: asked is false, so the prompt shows. After a denial with no rationale and
        // asked true, all three terms are false and settings opens instead.
        val canRequest = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED ||
            shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) ||
            !asked
        if (!canRequest) {
            openAppNotifSettings()
            return
        }
        // Recorded before launching so a later silent denial is recognised on the next click.
        App.app.pref.edit { putBoolean(KEY_NOTIF_ASKED, true) }
        requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onResume() {
        super.onResume()
        // Picks up changes the user made in system settings while away.
        refreshState()
    }

    fun openAppNotifSettings() {
        startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        )
    }

    /**
     * Location counts as done only when background is granted as well, but only notification state
     * enables the start button and hides the hint.
     */
    fun refreshState() {
        val notifGranted = nm.areNotificationsEnabled()
        notifBtn.setText(
            if (notifGranted) R.string.onboarding_notif_granted else R.string.onboarding_notif_button
        )
        applyGrantedStroke(notifBtn, notifGranted)

        val fineGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val bgGranted = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val locOk = fineGranted && bgGranted
        locBtn.setText(
            if (locOk) R.string.onboarding_loc_granted else R.string.onboarding_loc_button
        )
        applyGrantedStroke(locBtn, locOk)

        startBtn.isEnabled = notifGranted
        startHint.visibility = if (notifGranted) View.GONE else View.VISIBLE
    }

    fun applyGrantedStroke(button: MaterialButton, granted: Boolean) {
        if (granted) {
            button.strokeColor = ColorStateList.valueOf(getColor(R.color.onboarding_granted))
            // 2dp in pixels, truncated: at density 2.75 this is 5.5, giving 5 px.
            button.strokeWidth = (2 * resources.displayMetrics.density).toInt()
        } else {
            // Only the width is cleared, so the last stroke color stays set.
            button.strokeWidth = 0
        }
    }

    companion object {
        /**
         * Marks that the notification prompt has been shown at least once.
         */
        private const val KEY_NOTIF_ASKED = "onboarding.notif_asked"
    }
}
