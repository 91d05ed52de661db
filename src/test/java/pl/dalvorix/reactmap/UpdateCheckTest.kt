/*
 * Runs the app's manual and daily update checks against release feeds on this machine and checks
 * the exact snackbar text each outcome shows. Each test starts the main screen on an onboarded
 * app. StubHosts sends the app's https requests to a feed, either MapSiteStub or a site built
 * inside the test. Each server's stop is added to closers, so the @After hook shuts it down. The
 * manual helper waits until no snackbar is shown, launches a check and then waits for the expected
 * message.
 */
package pl.dalvorix.reactmap

import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.google.android.material.R as MaterialR
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import pl.dalvorix.reactmap.update.UpdateChecker
import stubs.MapSiteStub
import stubs.StubHosts

/** Job 11: the daily and the manual update check against the release feed. */
class UpdateCheckTest : AppTest() {
    /**
     * These stop every server a test started, in the order they were added, so no server is left
     * listening when the next test runs.
     */
    private val closers = mutableListOf<() -> Unit>()
    private lateinit var activity: MainActivity

    @Before
    fun mapScreen() = TestSupport.onboard()

    @After
    fun stopFeeds() = closers.forEach { it() }

    /**
     * Port 0 lets the system pick a free port. Install then points every https URL the app opens
     * at that port, so the feed installed last is the one the app reaches.
     */
    private fun feed(version: String) = MapSiteStub(0, version).also { closers += it::stop; StubHosts.install(it.port()) }

    private fun snack() = TestSupport.snackbar(activity)
    private fun until(text: String?) = TestSupport.awaitSnackbar(activity, text)

    private fun manual(expected: String) {
        // Each check starts once the last message has gone, as snackbars queue behind each other.
        until(null)
        // Clearing the stored time of the last manual check stops the cooldown seen in
        // manualCheckTellsEachOutcome from answering in place of the feed.
        App.app.pref.edit { remove("update.manual.lastCheck") }
        activity.lifecycleScope.launch { UpdateChecker.checkManual(activity) }
        assertEquals(expected, until(expected))
    }

    @Test
    fun manualCheckTellsEachOutcome() {
        activity = TestSupport.startMain().get()
        manual("2.10.0 is the latest version.")
        // The wait is counted from the first check, however long this machine took since.
        until(null)
        val last = App.app.pref.getLong("update.manual.lastCheck", 0)
        val before = System.currentTimeMillis()
        activity.lifecycleScope.launch { UpdateChecker.checkManual(activity) }
        val after = System.currentTimeMillis()
        TestSupport.idle()
        // The expected message gives the seconds left of a 60 s cooldown counted from last,
        // rounded up. Any value between the two clock reads is accepted. For example, with last =
        // 1000, before = 3500 and after = 3600, both bounds are 58, so only "Try again in 58 s."
        // passes.
        assertTrue(snack() in ((60_999 - (after - last)) / 1000..(60_999 - (before - last)) / 1000).map { "Try again in $it s." })
        feed("2.11.0")
        manual("Version 2.11.0 is available.")
        // The download is no signed package of this app, so the signer check refuses it.
        TestSupport.newest(activity, MaterialR.id.snackbar_action)!!.performClick()
        assertEquals("The update failed.", until("The update failed."))
        // This binds a free port and closes it at once, so the app's requests go to a port where
        // nothing listens.
        StubHosts.install(java.net.ServerSocket(0).use { it.localPort })
        manual("The update server is unavailable.")
    }

    @Test
    fun dailyCheckShowsANewerReleaseOnceADay() {
        feed("3.0")
        activity = TestSupport.startMain().get()
        assertEquals("Version 3.0 is available.", until("Version 3.0 is available."))
        val checked = App.app.pref.getLong("update.lastCheck", 0)
        activity = TestSupport.startMain().get()
        // Second start: this gives the looper about half a second, and the daily check must show
        // nothing and must leave its stored time unchanged.
        repeat(50) { TestSupport.idle(); Thread.sleep(10) }
        assertNull(snack())
        assertEquals(checked, App.app.pref.getLong("update.lastCheck", 0))
    }

    @Test
    fun releaseRulesIgnorePrereleasesAndCompareNumerically() {
        var release = ""
        var downloaded = ""
        val server = TestSupport.site { ex ->
            if (ex.requestURI.path.endsWith(".apk")) downloaded = ex.requestURI.path
            // Only paths ending in /latest get the current release JSON. Every other request, the
            // .apk downloads included, gets the body x.
            200 to if (ex.requestURI.path.endsWith("/latest")) release else "x"
        }
        closers += { server.stop(0) }
        activity = TestSupport.startMain().get()
        StubHosts.install(server.address.port)
        fun json(tag: String, extra: String = "") = """{"tag_name":"$tag",$extra"assets":[
            {"name":"notes.txt","browser_download_url":"https://x.example/notes.txt"},
            {"name":"first.apk","browser_download_url":"https://x.example/first.apk"},
            {"name":"second.apk","browser_download_url":"https://x.example/second.apk"}]}"""
        // Drafts, prereleases, v2.9.12 and 2.10.0-rc.1 all leave 2.10.0 as the latest version.
        // 2.9.12 sorts above 2.10.0 as text but not as numbers. Only v2.10.1 counts as newer.
        for ((feed, shown) in listOf(
            json("v9.0.0", "\"prerelease\":true,") to "2.10.0 is the latest version.",
            json("v9.0.0", "\"draft\":true,") to "2.10.0 is the latest version.",
            json("v2.9.12") to "2.10.0 is the latest version.",
            json("2.10.0-rc.1") to "2.10.0 is the latest version.",
            json("v2.10.1") to "Version 2.10.1 is available.",
        )) {
            release = feed
            manual(shown)
        }
        TestSupport.newest(activity, MaterialR.id.snackbar_action)!!.performClick()
        assertEquals("The update failed.", until("The update failed."))
        // The download went to the first .apk asset, not to the notes file or the second package.
        assertEquals("/first.apk", downloaded)
    }
}
