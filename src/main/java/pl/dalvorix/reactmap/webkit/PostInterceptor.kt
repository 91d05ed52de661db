package pl.dalvorix.reactmap.webkit

import android.util.LongSparseArray
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import moe.pogo.reactmap.R
import pl.dalvorix.reactmap.util.JsSymbols

class PostInterceptor(@JvmField val web: WebView) {
    data class Entry(
        val path: String,
        val method: String,
        val body: String,
    )

    /**
     * While false, [register] refuses new entries and returns an empty id
     */
    @JvmField
    @Volatile
    var exposed = false

    @JvmField
    val counter = AtomicLong(0)
    @JvmField
    val bodyLookup = LongSparseArray<Entry>()
    @JvmField
    val jsSetup: String

    init {
        val interfaceName = JsSymbols.postInterceptor
        web.addJavascriptInterface(this, interfaceName)

        // The script refers to the interface name registered above.
        jsSetup = web.resources.openRawResource(R.raw.setup_interceptor)
            .bufferedReader().use { it.readText().replace("__POST_INTERCEPTOR__", interfaceName) }
    }

    /**
     * Prepare interceptor entry for a new network operation
     */
    @JavascriptInterface
    fun register(path: String, method: String, body: String): String {
        if (!exposed) return ""

        // Ids start at 1 and stay unique across concurrent calls.
        val id = counter.incrementAndGet()
        // JavaScript interface calls arrive off the UI thread, so map access is locked.
        synchronized(bodyLookup) {
            // Uppercasing with Locale.ROOT keeps method names stable under locale case rules, such
            // as Turkish dotted and dotless i.
            bodyLookup.put(id, Entry(path, method.uppercase(Locale.ROOT), body))
        }
        // the id is handed back to JS as an unsigned base-36 string
        return id.toULong().toString(36)
    }
}
