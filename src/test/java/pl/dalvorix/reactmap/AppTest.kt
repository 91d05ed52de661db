package pl.dalvorix.reactmap

import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dalvorix.reactmap.floating.FloatingBubbleService
import pl.dalvorix.reactmap.follower.BackgroundLocationReceiver
import pl.dalvorix.reactmap.util.LogStore
import pl.dalvorix.reactmap.webkit.SiteController
import stubs.AndroidKeyStoreStandIn
import stubs.MapSiteStub
import stubs.StubHosts
import timber.log.Timber

/**
 * Every test runs the app as Robolectric starts it, with the keystore stand-in and the https hosts
 * pointed at the stub on this machine. Process-wide state is cleared after each test, as a new
 * process would have it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun standIns() {
        AndroidKeyStoreStandIn.register()
        StubHosts.install(stub.port())
    }

    @After
    fun newProcess() {
        Timber.uprootAll()
        LogStore.dir = null
        SiteController.active = null
        FloatingBubbleService.instance = null
        BackgroundLocationReceiver.consecutiveFailures = 0
        BackgroundLocationReceiver.cachedLastLocation = null
        BackgroundLocationReceiver.lastLocationLoaded = false
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    companion object {
        /** The map site and release feed, with the app's own version as the latest release. */
        val stub by lazy { MapSiteStub(0, "2.10.0") }
    }
}
