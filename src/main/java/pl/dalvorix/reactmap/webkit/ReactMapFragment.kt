/*
 * Shows the map site in one WebView and keeps the fragment's page state (hostname, loaded,
 * isOnMap, isOnPanel) in step with page loads. onCreateView builds the WebView and its two
 * helpers, then loads a pending deep link or the active start URL. The inner Client updates that
 * state on each page start and finish, injects the interceptor and map-hook scripts, and opens
 * links to other hosts in a custom tab. Requests that the injected interceptor tagged with
 * TAG_PARAMETER are sent natively through ReactMapHttpEngine with the body stored in
 * postInterceptor.bodyLookup, and the response is handed back to the WebView with its cookies
 * copied into CookieManager.
 */
package pl.dalvorix.reactmap.webkit

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Locale
import pl.dalvorix.reactmap.App
import pl.dalvorix.reactmap.MainActivity
import pl.dalvorix.reactmap.follower.LocationApiToken
import pl.dalvorix.reactmap.quickmenu.QuickMenuRegistry
import pl.dalvorix.reactmap.util.JsSymbols
import timber.log.Timber

/** The map screen: one WebView on the map site, its control notification and its helpers. */
class ReactMapFragment : Fragment() {
    /** Created here, before the fragment is created, because it registers an activity result. */
    val siteController = SiteController(this)
    /**
     * Set in onCreateView; reading any of these three before it has run throws.
     */
    lateinit var web: WebView
    lateinit var insetInjector: ReactMapInsetCssInjector
    lateinit var postInterceptor: PostInterceptor
    /** Host now shown. */
    var hostname = ""
    /**
     * Set by onPageFinished; nothing in this class sets it back to false.
     */
    var loaded = false
    /** Until a page has finished, the screen is taken to be on the map. */
    var isOnMap = true
    /**
     * True only when the finished page's lower-cased host equals AuthHosts.panelHost; the null
     * check keeps a page with no host from matching when panelHost is null.
     */
    @JvmField
    var isOnPanel = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        web = WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, title: String?) {
                    // An unchanged title returns early, so repeated title events do not rebuild
                    // the notification.
                    if (title == siteController.title) return
                    siteController.title = title
                    siteController.refreshNotification()
                }
            }
            webViewClient = Client()
        }
        // Both helpers take the WebView, so they can only be built once it exists.
        insetInjector = ReactMapInsetCssInjector(web)
        postInterceptor = PostInterceptor(web)
        // A deep link kept by MainActivity wins over the start page, once.
        val activity = requireActivity() as MainActivity
        val url = activity.pendingOverrideUri?.toString() ?: App.app.activeUrl
        activity.pendingOverrideUri = null
        // A URL with no host leaves hostname empty rather than null.
        hostname = hostOf(url).orEmpty()
        web.loadUrl(url)
        return web
    }

    /**
     * Locale.ENGLISH keeps lower-casing the same whatever the device locale; a URL with no host,
     * such as about:blank, gives null.
     */
    private fun hostOf(url: String) = Uri.parse(url).host?.lowercase(Locale.ENGLISH)

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            val scheme = uri.scheme?.lowercase(Locale.ENGLISH)
            val host = uri.host?.lowercase(Locale.ENGLISH)
            // && binds before ||, so the WebView keeps the load when the scheme is neither http
            // nor https, when there is no host, or when the host is allowed; only an http(s) link
            // to any other host reaches the custom tab, and returning true stops the WebView
            // loading it.
            if (scheme != "https" && scheme != "http" || host == null || isAllowedDeepLinkHost(host)) return false
            // Off-site links leave the app's WebView.
            App.app.customTabsIntent.launchUrl(view.context, uri)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            val host = hostOf(url)
            // A URL with no host keeps the previous hostname.
            if (host != null) hostname = host
            // A null host is never in mapHosts, so the interceptor is exposed only while a map
            // host is loading.
            postInterceptor.exposed = host in mapHosts
            // Both scripts run at every page start, since each page gets a fresh window; the
            // interceptor setup goes in first.
            view.evaluateJavascript(postInterceptor.jsSetup, null)
            // hijackMap hooks Leaflet at once if window.L exists, or else through a setter on
            // window.L; every L.Map created afterwards is stored in window[JsSymbols.hijackedMap],
            // so the last one wins, and the __rmHooked flag stops a second hook on the same L.
            view.evaluateJavascript(hijackMap, null)
        }

        override fun onPageFinished(view: WebView, url: String) {
            val host = hostOf(url)
            loaded = true
            isOnMap = host in mapHosts
            isOnPanel = host != null && host == AuthHosts.panelHost
            insetInjector.apply()
            // Anything listening on the parent fragment manager under the key "ReactMapFragment"
            // gets an empty bundle after each finished page.
            parentFragmentManager.setFragmentResult("ReactMapFragment", Bundle())
            siteController.refreshNotification()
            // The token is fetched with the cookies that signing in on the map leaves.
            if (isOnMap) LocationApiToken.prefetch()
        }

        /** Sends the requests that setup_interceptor.js tagged, with the body the page registered. */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // The tag is an unsigned base-36 number, e.g. "zz" is 35*36+35 = 1295; a missing or
            // unparsable tag returns null and the WebView loads the request itself. This callback
            // runs off the main thread, hence the lock below.
            val id = request.url.getQueryParameter(TAG_PARAMETER)?.toULongOrNull(36)?.toLong() ?: return null
            // Lookup and removal happen under one lock, so each registered body is sent once; a
            // repeat of the same tag finds nothing and falls through to the WebView.
            val entry = synchronized(postInterceptor.bodyLookup) {
                postInterceptor.bodyLookup.get(id)?.also { postInterceptor.bodyLookup.remove(id) }
            } ?: return null
            // Scheme and host:port come from the tagged request, but the path comes from the entry
            // rather than from the tagged URL.
            val url = "${request.url.scheme}://${request.url.encodedAuthority}${entry.path}"
            return try {
                val conn = ReactMapHttpEngine.connectWithCookie(url) {
                    requestMethod = entry.method
                    // The page's headers are copied after connectWithCookie has set Cookie, so a
                    // Cookie header among them replaces it.
                    request.requestHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
                    // doOutput must be set before outputStream is opened; writing the body here
                    // sends it.
                    doOutput = true
                    outputStream.use { it.write(entry.body.toByteArray(Charsets.UTF_8)) }
                }
                // Reading responseCode completes the request.
                val code = conn.responseCode
                // The connection does not use the WebView's cookie store, so each Set-Cookie value
                // is copied into CookieManager for this URL.
                conn.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
                    .forEach { CookieManager.getInstance().setCookie(url, it) }
                // Status 400 and up puts the body on errorStream; a null stream gives an empty
                // body.
                val body = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
                val type = conn.contentType.orEmpty()
                // HttpURLConnection lists the status line under a null key, which is dropped;
                // repeated headers are joined with ", ".
                val headers = conn.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(", ") }
                // The body is already in memory, so disconnecting here does not cut the response
                // short.
                conn.disconnect()
                // E.g. a Content-Type of "application/json; charset=UTF-8" gives MIME
                // "application/json" and encoding "UTF-8"; with none, text/plain and utf-8 are
                // used. An empty reason phrase becomes "OK" because WebResourceResponse rejects an
                // empty one.
                WebResourceResponse(
                    type.substringBefore(';').trim().ifEmpty { "text/plain" },
                    Regex("charset=([^;]+)").find(type)?.groupValues?.get(1)?.trim() ?: "utf-8",
                    code, conn.responseMessage?.ifEmpty { null } ?: "OK", headers, ByteArrayInputStream(body),
                )
            } catch (e: IOException) {
                Timber.d(e)
                // Any I/O failure reaches the page as an empty 502 instead of an exception on the
                // WebView's thread.
                WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            }
        }
    }

    companion object {
        /** Lower-case hosts that are loaded as a map. */
        val mapHosts = setOf(
            "maps.example",
            "maps.service.example",
            "map.reactmap.example",
            "maps-beta.mapsite.example",
            "main.host.example",
            "preview.host.example",
        )

        /** A map position in a URL path: latitude, longitude and an optional zoom, e.g. /@/52.1/21.0/15. */
        val flyToMatcher = Regex("/@/(-?\\d+(?:\\.\\d+)?)/(-?\\d+(?:\\.\\d+)?)(?:/(\\d+(?:\\.\\d+)?))?/?")

        /** Query parameter that setup_interceptor.js adds to a request with a registered body. */
        const val TAG_PARAMETER = "__rmPost"

        /** Makes the page's Leaflet map reachable as window[JsSymbols.hijackedMap]. */
        private val hijackMap = """(function() {
            var name = '${JsSymbols.hijackedMap}';
            function hook(L) {
                if (!L || !L.Map || L.Map.__rmHooked) return;
                L.Map.__rmHooked = true;
                L.Map.addInitHook(function() { window[name] = this; });
            }
            if (window.L) return hook(window.L);
            var value;
            Object.defineProperty(window, 'L', { configurable: true,
                get: function() { return value; }, set: function(v) { value = v; hook(v); } });
        })();"""

        /**
         * The client passes a host already lower-cased, so the case-sensitive set lookups still
         * match their lower-case entries.
         */
        fun isAllowedDeepLinkHost(host: String): Boolean {
           // Only the AuthHosts lookup ignores case.
           return ReactMapFragment.mapHosts.contains(host) || QuickMenuRegistry.urlHosts.contains(host) ||
              AuthHosts.list.any { it.equals(host, ignoreCase = true) }
        }
    }
}
