/*
 * Tests the path from a location fix to the map site: the receiver enqueues unique
 * "LocationSetter" work, the worker sends the fix with the API token, and the server's answer
 * decides the stored last location, the failure count, the error notification with id 3 and
 * whether following is switched off. site() swaps the stub for a local HttpServer with a chosen
 * answer, and submit() runs one worker directly instead of through the queue. The token cases
 * check that LocationApiToken needs the session cookie, caches the token encrypted, and handles a
 * malformed token or an undecryptable cache.
 */
package pl.dalvorix.reactmap

import android.app.Notification
import androidx.core.content.edit
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.dalvorix.reactmap.follower.BackgroundLocationReceiver
import pl.dalvorix.reactmap.follower.LocationApiToken
import pl.dalvorix.reactmap.follower.LocationSetter
import pl.dalvorix.reactmap.util.get
import stubs.StubHosts

/** Jobs 9 and 10: background location sharing and the API token it sends. */
class LocationSharingTest : AppTest() {
    private var server: HttpServer? = null

    @After
    fun stopServer() = server?.stop(0) ?: Unit

    /** A map site that answers the token GET with a new valid token, and every POST with [code] and [body]. */
    private fun site(code: Int, body: String, token: () -> String = { "tok-" + System.nanoTime() }) {
        // A GET answers with the token as a JSON string; the default token uses nanoTime, so each
        // fetch differs. StubHosts is then pointed at this server's port.
        server = TestSupport.site { ex -> if (ex.requestMethod == "GET") 200 to "\"${token()}\"" else code to body }
            .also { StubHosts.install(it.address.port) }
    }

    private fun submit(latitude: Double = 52.2, longitude: Double = 21.1): Result {
        val worker = TestListenableWorkerBuilder.from(App.app, LocationSetter::class.java)
            .setInputData(workDataOf(LocationSetter.KEY_LATITUDE to latitude, LocationSetter.KEY_LONGITUDE to longitude))
            .build()
        // doWork runs on the test thread through TestSupport.await, not through WorkManager.
        return TestSupport.await { worker.doWork() }
    }

    private fun errorText() = shadowOf(App.app.nm).getNotification(3)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun aFixIsSubmittedToTheServerAndStored() {
        TestSupport.signIn()
        TestSupport.grantLocation()
        BackgroundLocationReceiver.enabled = true
        BackgroundLocationReceiver().onReceive(App.app, TestSupport.locationBroadcast(52.2, 21.1))
        // The broadcast only enqueues the work; it has not run yet.
        val info = App.app.work.getWorkInfosForUniqueWork("LocationSetter").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // awaitWork drives the queued work until it finishes.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), TestSupport.awaitWork("LocationSetter"))

        val submitted = BackgroundLocationReceiver.cachedLastLocation!!.submittedLocation!!
        assertEquals(52.2, submitted.latitude, 0.0)
        assertEquals(21.1, submitted.longitude, 0.0)
        // An empty task on ioExecutor serves as a barrier for the earlier write of the last
        // location; clearing lastLocationLoaded then makes persistedLastLocation read back from
        // storage instead of the cache.
        BackgroundLocationReceiver.ioExecutor.submit { }.get()
        BackgroundLocationReceiver.lastLocationLoaded = false
        assertEquals(52.2, BackgroundLocationReceiver.persistedLastLocation!!.submittedLocation!!.latitude, 0.0)
        assertEquals(52.2, BackgroundLocationReceiver.persistedLastLocation!!.location.latitude, 0.0)
        assertNull(errorText())
    }

    @Test
    fun refusedTokenStopsFollowingAndNotifiesAtOnce() {
        BackgroundLocationReceiver.enabled = true
        // Without signIn there is no session cookie, so no token is issued and the worker fails.
        assertEquals(Result.failure(), submit())
        assertFalse(BackgroundLocationReceiver.enabled)
        // The auth error is posted on the first failure, not after a count.
        assertEquals(App.app.getString(moe.pogo.reactmap.R.string.error_location_auth), errorText())
    }

    @Test
    fun badRequestFailsWithoutNotifying() {
        TestSupport.signIn()
        // Latitude 100 lies outside -90..90; this failure counts nothing and posts nothing.
        assertEquals(Result.failure(), submit(latitude = 100.0))
        assertEquals(0, BackgroundLocationReceiver.consecutiveFailures)
        assertNull(errorText())
    }

    @Test
    fun serverErrorsRetryAndNotifyFromTheThirdOn() {
        site(503, "{\"error\":\"down for maintenance\"}")
        // A 503 asks WorkManager to retry; the first two retries post nothing.
        assertEquals(Result.retry(), submit())
        assertEquals(Result.retry(), submit())
        assertNull(errorText())
        assertEquals(Result.retry(), submit())
        // From the third failure on, the notification shows the server's "error" field.
        assertEquals("down for maintenance", errorText())
    }

    @Test
    fun otherSuccessBodyIsRetried() {
        site(200, "{\"status\":\"queued\"}")
        // A 200 without the expected success body is still retried and counts as one failure, with
        // no last location kept.
        assertEquals(Result.retry(), submit())
        assertEquals(1, BackgroundLocationReceiver.consecutiveFailures)
        assertNull(BackgroundLocationReceiver.cachedLastLocation)
    }

    @Test
    fun tokenNeedsTheCookieIsValidatedAndCachedEncrypted() {
        // Without the session cookie no token is fetched.
        assertNull(TestSupport.await { LocationApiToken.ensure() })
        TestSupport.signIn()
        val token = TestSupport.await { LocationApiToken.ensure() }!!
        // Only ciphertext is stored, so the preference never holds the token in plain text.
        assertFalse(App.app.pref.getString("location.apiToken.cipher", null)!!.contains(token))
        // A second call is served from the cache; force = true then fetches a new one.
        assertEquals(token, TestSupport.await { LocationApiToken.ensure() })
        val fresh = TestSupport.await { LocationApiToken.ensure(force = true) }!!
        assertNotEquals(token, fresh)

        // A malformed token is refused and the cached one kept.
        site(200, "", token = { "not a token!" })
        // A reply that is not a valid token yields null and leaves the cached token in place.
        assertNull(TestSupport.await { LocationApiToken.ensure(force = true) })
        assertEquals(fresh, TestSupport.await { LocationApiToken.ensure() })

        // A cache that can't be decrypted is dropped.
        App.app.pref.edit { putString("location.apiToken.cipher", "AAAA") }
        // The value can't be decrypted, so get removes both the cipher and IV keys and returns
        // null.
        assertNull(App.app.pref.get("location.apiToken.cipher", "location.apiToken.iv"))
        assertFalse(App.app.pref.contains("location.apiToken.cipher") || App.app.pref.contains("location.apiToken.iv"))
    }
}
