/*
 * Hosts a single ReactMapFragment in R.id.content and routes incoming intents, both http(s) deep
 * links and the app's own actions, into its WebView. onCreate sends the user to onboarding until
 * notifications are allowed and the "onboarded" pref is set. Otherwise it sets up the window and
 * either creates the fragment or picks up the restored one. handleIntent dispatches on the action
 * and loads URLs at once when a fragment exists, or stores them in pendingOverrideUri for the
 * fragment to use later; most navigation actions pass through navigateOrDefer's scheme and host
 * check. applyFullscreen recomputes inset padding and runs again whenever the fragment posts a
 * "ReactMapFragment" result.
 */
package pl.dalvorix.reactmap

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.Locale
import moe.pogo.reactmap.R
import pl.dalvorix.reactmap.ui.SettingsDialogFragment
import pl.dalvorix.reactmap.update.UpdateChecker
import pl.dalvorix.reactmap.util.JsSymbols
import pl.dalvorix.reactmap.webkit.AuthHosts
import pl.dalvorix.reactmap.webkit.ReactMapFragment
import timber.log.Timber

class MainActivity : FragmentActivity() {

    /**
     * Set by reactMapFragment or restored from the FragmentManager; stays null when onCreate
     * redirects to onboarding, so every use null-checks it.
     */
    var currentFragment: ReactMapFragment? = null
    /** Deep link kept for the map fragment to pick up. */
    var pendingOverrideUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val hasOnboarded = App.app.pref.getBoolean("onboarded", false)

        // Either a missing notification permission or an unset "onboarded" flag is enough to
        // redirect.
        if (!notificationsEnabled || !hasOnboarded) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            // Finishing and returning before setContentView means none of the map setup below runs
            // for this instance.
            finish()
            return
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        setContentView(R.layout.layout_main)
        applyFullscreen()

        // On a fresh start the intent is handled before the fragment exists, so deep links and
        // navigate actions land in pendingOverrideUri instead of being loaded directly.
        if (savedInstanceState == null) {
            handleIntent(intent)
            reactMapFragment()
        } else {
            // After recreation the FragmentManager has already restored the fragment, and the
            // launch intent is not handled again.
            currentFragment =
                supportFragmentManager.findFragmentById(R.id.content) as ReactMapFragment?
        }

        // The result bundle is ignored; any result under this key just triggers a recomputation of
        // the insets.
        supportFragmentManager.setFragmentResultListener(
            "ReactMapFragment", this
        ) { _, _ ->
            applyFullscreen()
        }

        // Runs in the activity's lifecycle scope, so the check is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            UpdateChecker.check(this@MainActivity)
        }
    }

    fun applyFullscreen() {
        val container = findViewById<View>(R.id.content)
        // With no fragment yet, the screen counts as the map, so only the pref decides.
        val isOnMap = currentFragment?.isOnMap ?: true
        val fullscreen = isOnMap && App.app.pref.getBoolean("fullscreen", true)

        if (fullscreen) {
            // Fullscreen drops all padding so the content draws under the system bars.
            ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
                v.setPadding(0, 0, 0, 0)
                insets
            }
        } else {
            // Night mode is read from the current configuration; light status bar icons are used
            // only in dark mode.
            val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            WindowInsetsControllerCompat(window, container).isAppearanceLightStatusBars = !isDarkMode

            // Outside fullscreen the container is padded by the system bar insets on every side.
            ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        // Forces a new inset dispatch so the listener just set takes effect at once instead of on
        // the next layout pass.
        container.requestApplyInsets()
    }

    /**
     * Called when this existing instance receives a new intent; it goes through the same routing
     * as the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Does nothing when no dialog with the "config" tag is showing.
     */
    fun dismissConfigDialog() {
        (supportFragmentManager.findFragmentByTag("config") as? SettingsDialogFragment)
            ?.dismiss()
    }

    @Suppress("DEPRECATION")
    fun handleIntent(intent: Intent?) {
        // Every exit path clears the stored intent, so it is never processed twice.
        if (intent == null) {
            setIntent(null)
            return
        }
        // A task reopened from recents replays its old intent; it is ignored so a stale link or
        // action does not run again.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            setIntent(null)
            return
        }

        val action = intent.action
        // The seven custom actions need the token extra to equal App.app.intentToken; a missing
        // extra fails the comparison unless the token is null. ACTION_VIEW needs no token.
        if (action in PROTECTED_ACTIONS) {
            val token = intent.getStringExtra("pl.dalvorix.reactmap.token")
            if (token != App.app.intentToken) {
                Timber.w("Rejected $action from foreign caller (token mismatch)")
                setIntent(null)
                return
            }
        }

        when (action) {
            Intent.ACTION_VIEW -> {
                Timber.d("Handling URI ${intent.data}")
                // With no fragment the URI is never rejected and is kept as pending. A URI without
                // a host gives a null result, which also counts as not rejected.
                val fragment = currentFragment
                // true when the URI must be dropped instead of being kept as pending override
                val rejected = if (fragment != null) {
                    val uri = intent.data
                    val host = uri?.host?.lowercase(Locale.ENGLISH)
                    val result: Boolean? = if (uri == null || host == null) null else {
                        val scheme = uri.scheme?.lowercase(Locale.ENGLISH)
                        when {
                            // only http(s) links are routed to the map
                            scheme != "https" && scheme != "http" -> true
                            // webview not ready; keep only allowed hosts
                            fragment.view == null || !fragment.loaded ->
                                !ReactMapFragment.isAllowedDeepLinkHost(host)
                            // Once the page is loaded, a host that is not allowed is dropped
                            // outright.
                            !ReactMapFragment.isAllowedDeepLinkHost(host) -> true
                            // another allowed host -> reload with the new host
                            !host.equals(fragment.hostname, ignoreCase = true) -> {
                                // The hostname is updated before the load so later links compare
                                // against the new host.
                                fragment.hostname = host
                                fragment.web.loadUrl(uri.toString())
                                false
                            }
                            else -> {
                                val path = uri.path
                                // current host, empty/root path -> nothing to route
                                if (path.isNullOrEmpty() || path == "/") true
                                else {
                                    // current host, flyTo path -> fly there, otherwise load the URI
                                    val match = ReactMapFragment.flyToMatcher.matchEntire(path)
                                    if (match == null) {
                                        fragment.web.loadUrl(uri.toString())
                                    } else {
                                        // Example: groups "51.5", "-0.1" and "15" give the script
                                        // flyTo([51.5, -0.1], 15); without group 3 the zoom
                                        // argument is left out. If either coordinate fails to
                                        // parse, nothing is done.
                                        val lat = match.groupValues[1].toDoubleOrNull()
                                        val lng = match.groupValues[2].toDoubleOrNull()
                                        if (lat != null && lng != null) {
                                            val zoom = match.groups[3]?.value?.toDoubleOrNull()
                                            val syncCall = buildString {
                                                // The double negation turns the call's result into a
                                                // boolean, so the callback receives the text "true"
                                                // only when flyTo returned a truthy value.
                                                append("!!window.${JsSymbols.hijackedMap}.flyTo([$lat, $lng]")
                                                if (zoom != null) append(", $zoom")
                                                append(')')
                                            }
                                            fragment.web.evaluateJavascript(syncCall) { result ->
                                                // fall back to loading the URI when the map could not fly
                                                if (result != "true") fragment.web.loadUrl(uri.toString())
                                            }
                                        }
                                    }
                                    false
                                }
                            }
                        }
                    }
                    result == true
                } else false
                // Every URI that is not rejected is stored, including ones that were already
                // loaded or flown to.
                if (!rejected) pendingOverrideUri = intent.data
            }
            ACTION_CONFIGURE -> {
                val fragment = SettingsDialogFragment()
                // Reuses any existing arguments bundle so other entries are kept.
                val args = fragment.arguments ?: Bundle().also { fragment.arguments = it }
                args.putParcelable("arg", SettingsDialogFragment.Arg(false))
                fragment.key()
                // The "config" tag is what dismissConfigDialog looks up.
                fragment.show(supportFragmentManager, "config")
            }
            ACTION_SHOW_MAP -> {
                dismissConfigDialog()
                navigateOrDefer("https://map.reactmap.example")
            }
            ACTION_SHOW_PANEL -> {
                dismissConfigDialog()
                // A null panel host makes this action a no-op.
                val panelHost = AuthHosts.panelHost
                if (panelHost != null) navigateOrDefer("https://$panelHost")
            }
            ACTION_SHOW_NOTIFICATIONS -> {
                dismissConfigDialog()
                val panelHost = AuthHosts.panelHost
                if (panelHost != null) navigateOrDefer("https://$panelHost/#/notifications")
            }
            ACTION_TOGGLE_PANEL -> {
                dismissConfigDialog()
                val fragment = currentFragment
                val panelHost = AuthHosts.panelHost
                if (fragment != null && panelHost != null) {
                    // Unlike the other navigation actions, this needs a live fragment and is not
                    // deferred: it switches between the panel root and App.app.activeUrl.
                    if (fragment.isOnPanel) {
                        fragment.web.loadUrl(App.app.activeUrl)
                    } else {
                        fragment.web.loadUrl("https://$panelHost")
                    }
                }
            }
            ACTION_ACCUWEATHER -> {
                val fragment = currentFragment
                if (fragment != null) {
                    // The script returns the live map center if available, then a numeric location
                    // pair from 'local-state', then userSettings.mapPosition.center, otherwise
                    // null. The result reaches the callback as JSON text.
                    fragment.web.evaluateJavascript(
                        """(function(){
            var m=window.${JsSymbols.hijackedMap};
            if(m&&m.getCenter)return m.getCenter();
            try{
                var ls=JSON.parse(localStorage.getItem('local-state'));
                var loc=ls&&ls.state&&ls.state.location;
                if(Array.isArray(loc)&&typeof loc[0]==='number'&&typeof loc[1]==='number')
                    return {lat:loc[0],lng:loc[1]};
            }catch(e){}
            try{
                var u=JSON.parse(localStorage.getItem('userSettings'));
                var c=u&&u.mapPosition&&u.mapPosition.center;
                if(c&&typeof c.lat==='number'&&typeof c.lng==='number')return c;
            }catch(e){}
            return null;
        })()"""
                    ) { result ->
                        if (result == null || result == "null") {
                            Timber.w("ACCUWEATHER: no center found")
                            return@evaluateJavascript
                        }

                        try {
                            // A missing lat or lng makes getDouble throw, which the catch below
                            // logs.
                            val json = org.json.JSONObject(result)
                            val lat = json.getDouble("lat")
                            val lng = json.getDouble("lng")

                            // Example: lat 51.5 and lng -0.1 give
                            // "...location?lat=51.5&lng=-0.1&mode=map".
                            val weatherUri = "pl.dalvorix.accuweather://reactmap/location" +
                                    "?lat=$lat&lng=$lng&mode=map"

                            // The URI is sent as plain text through a chooser, so the user picks
                            // the app that receives it.
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, weatherUri)
                            }

                            startActivity(
                                Intent.createChooser(intent, "Open weather")
                            )

                        } catch (e: Exception) {
                            Timber.e(e, "ACCUWEATHER failed")
                        }
                    }
                }
            }
            ACTION_NAVIGATE -> {
                dismissConfigDialog()
                val url = intent.getStringExtra("url")
                // A missing url extra makes this action a no-op.
                if (url != null) navigateOrDefer(url)
            }
        }

        // Clears the handled intent so that later reads of the activity's intent see nothing.
        setIntent(null)
    }

    fun navigateOrDefer(url: String) {
        // Only http(s) URLs on an allowed host are opened
        val uri = url.toUri()
        val scheme = uri.scheme?.lowercase(Locale.ENGLISH)
        if (scheme != "https" && scheme != "http") {
            Timber.w("Refusing navigate to non-http scheme: $url")
            return
        }
        val host = uri.host?.lowercase(Locale.ENGLISH)
        if (host == null || !ReactMapFragment.isAllowedDeepLinkHost(host)) {
            Timber.w("Refusing navigate to unallowed host: $url")
            return
        }

        val fragment = currentFragment
        if (fragment != null) {
            fragment.web.loadUrl(url)
        } else {
            // Stores the parsed Uri rather than the string, matching what ACTION_VIEW stores.
            pendingOverrideUri = uri
        }
    }

    fun reactMapFragment() {
        supportFragmentManager.commit {
            // currentFragment is assigned when the fragment is created, before the transaction
            // runs, so code that reads it straight after this call already sees the fragment.
            replace(R.id.content, ReactMapFragment().also { currentFragment = it })
        }
    }

    companion object {
        const val ACTION_CONFIGURE = "pl.dalvorix.reactmap.action.CONFIGURE"
        const val ACTION_ACCUWEATHER = "pl.dalvorix.reactmap.action.ACCUWEATHER"
        const val ACTION_TOGGLE_PANEL = "pl.dalvorix.reactmap.action.TOGGLE_PANEL"
        const val ACTION_SHOW_MAP = "pl.dalvorix.reactmap.action.SHOW_MAP"
        const val ACTION_SHOW_PANEL = "pl.dalvorix.reactmap.action.SHOW_PANEL"
        const val ACTION_SHOW_NOTIFICATIONS = "pl.dalvorix.reactmap.action.SHOW_NOTIFICATIONS"
        const val ACTION_NAVIGATE = "pl.dalvorix.reactmap.action.NAVIGATE"

        /**
         * Every custom action is listed here; only ACTION_VIEW is handled without a token.
         */
        val PROTECTED_ACTIONS = setOf(
            ACTION_CONFIGURE,
            ACTION_ACCUWEATHER,
            ACTION_TOGGLE_PANEL,
            ACTION_SHOW_MAP,
            ACTION_SHOW_PANEL,
            ACTION_SHOW_NOTIFICATIONS,
            ACTION_NAVIGATE,
        )
    }
}
