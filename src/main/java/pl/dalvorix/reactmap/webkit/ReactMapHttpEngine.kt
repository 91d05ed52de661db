package pl.dalvorix.reactmap.webkit

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import pl.dalvorix.reactmap.App

object ReactMapHttpEngine {
    /**
     * Opens a connection to [url] carrying the WebView's cookies for it, then runs [setup] on it.
     * WebView storage is only there once the user has unlocked the device, so no cookie is sent
     * before that.
     */
    fun connectWithCookie(url: String, setup: HttpURLConnection.() -> Unit): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        if (App.app.userManager.isUserUnlocked) {
            CookieManager.getInstance().getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
        }
        conn.setup()
        return conn
    }
}
