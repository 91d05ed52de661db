package pl.dalvorix.reactmap

import android.content.Intent
import androidx.core.content.edit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    @Test
    fun loadsStartPage() {
        App.app.pref.edit { putBoolean("onboarded", true) }
        shadowOf(App.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        ShadowLooper.idleMainLooper()
        val activity = controller.get()
        val fragment = activity.currentFragment!!
        println("URL " + shadowOf(fragment.web).lastLoadedUrl)
        println("notifications " + shadowOf(App.app.nm).allNotifications)
        assertEquals("https://maps.service.example", shadowOf(fragment.web).lastLoadedUrl)
    }
}
