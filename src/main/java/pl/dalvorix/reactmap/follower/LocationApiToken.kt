package pl.dalvorix.reactmap.follower

import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONTokener
import pl.dalvorix.reactmap.App
import pl.dalvorix.reactmap.util.get
import pl.dalvorix.reactmap.util.put
import pl.dalvorix.reactmap.webkit.ReactMapHttpEngine
import timber.log.Timber

/**
 * Fetches the user's API token with the map's cookies and caches it encrypted in the
 * preferences. A missing/failed fetch simply means no token is cached.
 */
object LocationApiToken {
    /**
     * SupervisorJob keeps one failed prefetch from cancelling the scope, so later prefetch calls
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Fills the token cache in the background. */
    fun prefetch() {
        scope.launch {
            ensure(force = false)
        }
    }

    /**
     * Returns the cached token unless force is set. On a failed or invalid fetch it returns null
     * and leaves any earlier cached token in place.
     */
    suspend fun ensure(force: Boolean = false): String? = withContext(Dispatchers.IO) {
        if (!force) {
            val cached = App.app.pref.get("location.apiToken.cipher", "location.apiToken.iv")
            if (cached != null) return@withContext cached
        }

        val url = Uri.parse("https://map.example/user-api/location")
            .buildUpon()
            .path("/api/settings/user-api")
            .query(null)
            .fragment(null)
            .build().toString()

        val conn = ReactMapHttpEngine.connectWithCookie(url) { }

        var token: String? = null
        try {
            val code = conn.responseCode
            if (code in 200..299) {
                val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).readText()
                // ReactMap returns a bare JSON string — a JSONException here means the
                // body wasn't what it should have been, so leave the cache untouched.
                token = try {
                    (JSONTokener(body).nextValue() as? String)
                        ?.takeIf { it.isNotBlank() }
                } catch (e: JSONException) {
                    null
                }
            } else {
                conn.errorStream?.also { errStream ->
                    BufferedReader(InputStreamReader(errStream, Charsets.UTF_8)).readText()
                }
                Timber.d("API token GET -> $code")
            }
        } catch (e: Exception) {
            Timber.d(e)
        } finally {
            // Runs even when reading the body throws, so the connection is always released.
            conn.disconnect()
        }

        // Only a token matching TOKEN_RE is cached; a blank or malformed one is dropped.
        token
            ?.takeIf { it.matches(TOKEN_RE) }
            ?.also {
                App.app.pref.put("location.apiToken.cipher", "location.apiToken.iv", it)
            }
    }

    /**
     * 1 to 36 characters, each a letter, digit or hyphen.
     */
    private val TOKEN_RE = Regex("^[a-zA-Z0-9-]{1,36}$")
}
