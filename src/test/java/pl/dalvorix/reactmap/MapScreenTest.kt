/*
 * Robolectric tests of MainActivity's map screen. Each test starts MainActivity after onboarding
 * and drives its WebView fragment through the shadow WebView and that WebView's client. It then
 * checks what the fragment loads, evaluates and intercepts. pageLoad plays the page-started and
 * page-finished callbacks by hand, and several checks (the post interceptor, the injected scripts,
 * the panel state) hold only after it has run. Intents go straight to handleIntent. Assertions
 * read lastLoadedUrl and lastEvaluatedJavascript, so each check sees only the latest load or
 * script.
 */
package pl.dalvorix.reactmap

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import moe.pogo.reactmap.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import pl.dalvorix.reactmap.ui.SettingsDialogFragment
import pl.dalvorix.reactmap.util.JsSymbols
import pl.dalvorix.reactmap.webkit.ReactMapFragment
import stubs.StubHosts

/** Jobs 3, 4 and 5: the map screen, deep links and the token-protected actions. */
class MapScreenTest : AppTest() {
    /**
     * Runs before every test, so MainActivity shows the map instead of finishing and sending the
     * user to onboarding.
     */
    @Before
    fun onboarded() = TestSupport.onboard()

    /**
     * The non-null assertion makes a test fail with a NullPointerException if MainActivity has no
     * fragment yet.
     */
    private fun fragment(activity: MainActivity) = activity.currentFragment!!
    private fun web(activity: MainActivity): ShadowWebView = shadowOf(fragment(activity).web)

    /** The host's part of a page load: the WebView's client hears it start and finish. */
    private fun pageLoad(activity: MainActivity) {
        val web = fragment(activity).web
        // Both callbacks get the URL last loaded, so the fragment treats its current page as done
        // before TestSupport.idle() and the caller's assertions.
        shadowOf(web).webViewClient.onPageStarted(web, web.url, null)
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        TestSupport.idle()
    }

    /**
     * A main-frame GET with a gesture and no headers, used to feed a chosen URL to
     * shouldOverrideUrlLoading and shouldInterceptRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * NAME becomes pl.dalvorix.reactmap.action.NAME. The token defaults to the app's own, read at
     * call time, and passing a forged string or null lets a test check rejection.
     */
    private fun action(name: String, token: String? = App.app.intentToken) =
        Intent("pl.dalvorix.reactmap.action.$name").putExtra("pl.dalvorix.reactmap.token", token)

    @Test
    fun mapScreenLoadsStartPageAndJoinsItsParts() {
        val activity = TestSupport.startMain().get()
        val fragment = fragment(activity)
        // The active URL is requested before any page load has finished.
        assertEquals(App.app.activeUrl, web(activity).lastLoadedUrl)
        pageLoad(activity)
        assertTrue(fragment.loaded && fragment.isOnMap && !fragment.isOnPanel)
        // The post interceptor is exposed only once the load has finished.
        assertTrue(fragment.postInterceptor.exposed)
        assertTrue(web(activity).lastEvaluatedJavascript.contains("'${JsSymbols.hijackedMap}'"))
        // Off-site links open in a custom tab; allowed hosts stay in the WebView.
        val client = web(activity).webViewClient
        // false means the WebView keeps an allowed host's load; true means the app took it, and
        // the next started activity carries the foreign URL.
        assertFalse(client.shouldOverrideUrlLoading(fragment.web, request("https://auth.mapsite.example/login")))
        assertTrue(client.shouldOverrideUrlLoading(fragment.web, request("https://elsewhere.example/page")))
        assertEquals(Uri.parse("https://elsewhere.example/page"), shadowOf(App.app).nextStartedActivity.data)
    }

    @Test
    fun registeredBodiesAreSentOnlyFromTheMap() {
        // Only POST exchanges write this, as method, path with query, and body.
        var seen = ""
        val server = TestSupport.site { ex ->
            if (ex.requestMethod == "POST") seen = "${ex.requestMethod} ${ex.requestURI} ${String(ex.requestBody.readBytes())}"
            201 to "ok"
        }
        val activity = TestSupport.startMain().get()
        val interceptor = fragment(activity).postInterceptor
        // Before any page load, register returns an empty id, so nothing can be sent yet.
        assertEquals("", interceptor.register("/api/x", "post", "{}"))
        pageLoad(activity)
        // After the load, the call returns an id. A request tagged TAG_PARAMETER=id makes the
        // interceptor strip the tag and send the registered body as a POST to /api/x?y=1.
        val id = interceptor.register("/api/x?y=1", "post", "{\"a\":1}")
        // Points the app's https hosts at the local server's port, so maps.service.example reaches
        // it.
        StubHosts.install(server.address.port)
        val tagged = request("https://maps.service.example/api/x?y=1&${ReactMapFragment.TAG_PARAMETER}=$id")
        val response = web(activity).webViewClient.shouldInterceptRequest(fragment(activity).web, tagged)!!
        server.stop(0)
        assertEquals(201, response.statusCode)
        assertEquals("ok", String(response.data.readBytes()))
        assertEquals("POST /api/x?y=1 {\"a\":1}", seen)
        // The id works once: a second intercept of the same tagged URL returns null.
        assertNull(web(activity).webViewClient.shouldInterceptRequest(fragment(activity).web, tagged))
        // After the panel has loaded, register gives an empty id again, since the page is no
        // longer the map.
        activity.handleIntent(action("SHOW_PANEL"))
        pageLoad(activity)
        assertEquals("", interceptor.register("/api/x", "post", "{}"))
    }

    @Test
    fun deepLinksAreRoutedByHost() {
        val link = "https://maps.example/@/52.1/21.0/15"
        val activity = TestSupport.startMain(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        // A launch link is loaded directly and leaves no pending override.
        assertEquals(link, web(activity).lastLoadedUrl)
        assertNull(activity.pendingOverrideUri)
        pageLoad(activity)

        // Same host and a position path: the map flies there, and loads the link if it can't.
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/@/50.5/19.5")))
        // The path @/50.5/19.5 becomes flyTo([50.5, 19.5]), with !! forcing a boolean. Feeding
        // "false" to the callback makes the activity load the link itself.
        assertEquals("!!window.${JsSymbols.hijackedMap}.flyTo([50.5, 19.5])", web(activity).lastEvaluatedJavascript)
        web(activity).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("https://maps.example/@/50.5/19.5", web(activity).lastLoadedUrl)

        // Another allowed host reloads; a foreign host or scheme is dropped.
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://stats.mapsite.example/x")))
        assertEquals("https://stats.mapsite.example/x", web(activity).lastLoadedUrl)
        // Loading another allowed host also moves the fragment's hostname to it.
        assertEquals("stats.mapsite.example", fragment(activity).hostname)
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/")))
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ftp://maps.example/")))
        // Neither the foreign host nor the ftp scheme is loaded, and pendingOverrideUri still
        // holds the last accepted link.
        assertEquals("https://stats.mapsite.example/x", web(activity).lastLoadedUrl)
        assertEquals(Uri.parse("https://stats.mapsite.example/x"), activity.pendingOverrideUri)
    }

    @Test
    fun deepLinkIsKeptUntilTheFragmentIsReady() {
        val activity = TestSupport.startMain().get()
        // With no page load yet, a foreign link is dropped outright, while an allowed one is kept
        // in pendingOverrideUri instead of being loaded.
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/")))
        assertNull(activity.pendingOverrideUri)
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/a")))
        assertEquals(Uri.parse("https://maps.example/a"), activity.pendingOverrideUri)
    }

    @Test
    fun protectedActionsNeedTheToken() {
        val activity = TestSupport.startMain().get()
        pageLoad(activity)
        val start = web(activity).lastLoadedUrl
        activity.handleIntent(action("SHOW_PANEL", token = "forged"))
        activity.handleIntent(action("SHOW_PANEL", token = null))
        // The forged and the missing token both leave the start URL as the last load.
        assertEquals(start, web(activity).lastLoadedUrl)

        activity.handleIntent(action("SHOW_PANEL"))
        // SHOW_PANEL loads the panel host and SHOW_NOTIFICATIONS loads its #/notifications route.
        // Once that has loaded, TOGGLE_PANEL returns to the active URL.
        assertEquals("https://panel.mapsite.example", web(activity).lastLoadedUrl)
        activity.handleIntent(action("SHOW_NOTIFICATIONS"))
        assertEquals("https://panel.mapsite.example/#/notifications", web(activity).lastLoadedUrl)
        pageLoad(activity)
        assertTrue(fragment(activity).isOnPanel)
        activity.handleIntent(action("TOGGLE_PANEL"))
        assertEquals(App.app.activeUrl, web(activity).lastLoadedUrl)
        activity.handleIntent(action("SHOW_MAP"))
        assertEquals("https://map.reactmap.example", web(activity).lastLoadedUrl)
        // NAVIGATE reads its target from the url extra and loads only allowed hosts.
        activity.handleIntent(action("NAVIGATE").putExtra("url", "https://evil.example/"))
        assertEquals("https://map.reactmap.example", web(activity).lastLoadedUrl)
        activity.handleIntent(action("NAVIGATE").putExtra("url", "https://rank.mapsite.example/top"))
        assertEquals("https://rank.mapsite.example/top", web(activity).lastLoadedUrl)

        activity.handleIntent(action("CONFIGURE"))
        // The dialog fragment is found by its tag config only after idling.
        TestSupport.idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("config") as? SettingsDialogFragment)
    }

    @Test
    fun weatherSharesTheMapCentre() {
        val activity = TestSupport.startMain().get()
        activity.handleIntent(action("ACCUWEATHER"))
        assertTrue(web(activity).lastEvaluatedJavascript.contains("getCenter"))
        // The getCenter callback's lat and lng become the query of the weather link, with
        // mode=map, which is the EXTRA_TEXT of the SEND intent wrapped in the chooser.
        web(activity).lastEvaluatedJavascriptCallback.onReceiveValue("{\"lat\":52.1,\"lng\":21.0}")
        val chooser = shadowOf(App.app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("pl.dalvorix.accuweather://reactmap/location?lat=52.1&lng=21.0&mode=map",
            send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun fullscreenOffPadsTheMapAndClearsInsetCss() {
        val activity = TestSupport.startMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://main.host.example/"))).get()
        pageLoad(activity)
        // After the load, the injected scripts set the --rm-inset-top variable and refer to the
        // attribution control.
        assertTrue(web(activity).lastEvaluatedJavascript.contains("--rm-inset-top"))
        assertTrue(web(activity).lastEvaluatedJavascript.contains("leaflet-control-attribution"))
        // The system's part: it hands the content view a status bar and a navigation bar.
        val content = activity.findViewById<View>(R.id.content)
        fun padding(): List<Int> {
            // Hands the content view 24 at the top and 48 at the bottom, then reads its padding in
            // left, top, right, bottom order.
            val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            ViewCompat.dispatchApplyWindowInsets(content, bars.build())
            return listOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom)
        }
        // With fullscreen still on, the content view takes no padding from the bars.
        assertEquals(listOf(0, 0, 0, 0), padding())
        // commit writes synchronously, so applyFullscreen and insetInjector.apply see
        // fullscreen=false. The padding then equals the bars and the inset style text is emptied.
        App.app.pref.edit().putBoolean("fullscreen", false).commit()
        activity.applyFullscreen()
        fragment(activity).insetInjector.apply()
        assertEquals(listOf(0, 24, 0, 48), padding())
        assertTrue(web(activity).lastEvaluatedJavascript.contains("style.textContent = \"\""))
    }
}
