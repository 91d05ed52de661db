package pl.dalvorix.reactmap

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun createsChannels() {
        val app = App.app
        assertEquals(setOf("control", "control_silent", "locationSetterError"), app.nm.notificationChannels.map { it.id }.toSet())
    }
}
