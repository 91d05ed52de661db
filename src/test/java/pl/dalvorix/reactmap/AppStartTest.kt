/*
 * Robolectric checks of what App.onCreate leaves behind: device-protected storage, notification
 * channels, the log file and its rotation, the settings migration and the floating bubble restart.
 * restart() runs newProcess and then onCreate again over the same storage, so a test can seed
 * preferences, files or channels first and see how a fresh start treats them.
 */
package pl.dalvorix.reactmap

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import androidx.core.content.edit
import androidx.work.impl.WorkManagerImpl
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import pl.dalvorix.reactmap.floating.FloatingBubbleService
import pl.dalvorix.reactmap.util.LogStore
import timber.log.Timber

/** Job 1: what App.onCreate sets up. */
class AppStartTest : AppTest() {
    private val app get() = App.app

    /** Starts the app's process again over the same storage. */
    private fun restart() {
        newProcess()
        app.onCreate()
    }

    @Test
    fun startSetsUpStorageChannelsLogAndWork() {
        // Device-protected files live apart from the normal files directory.
        assertTrue(app.deviceStorage.filesDir != app.filesDir)
        assertSame(app.deviceStorage, app.deviceStorage.applicationContext)
        // Exactly these three channels exist after start, no more.
        assertEquals(setOf("control", "control_silent", "locationSetterError"), app.nm.notificationChannels.map { it.id }.toSet())
        assertEquals(File(app.deviceStorage.filesDir, "logs"), LogStore.dir)
        Timber.tag("T").i("kept")
        Timber.tag("T").d("left out")
        val log = File(LogStore.dir, "app.log").readText()
        // Info lines are written as " I/<tag>: <message>"; debug lines are left out of the file.
        assertTrue(log.contains(" I/T: kept\n"))
        assertFalse(log.contains("left out"))
        // A fresh start runs the migrations up to version 2.
        assertEquals(2, app.pref.getInt("migration.version", 0))
        val work = app.work as WorkManagerImpl
        // WorkManager is initialised on the device-protected context, with its workers on
        // Dispatchers.IO.
        assertSame(app.deviceStorage, work.applicationContext)
        assertEquals(Dispatchers.IO, work.configuration.workerCoroutineContext)
    }

    @Test
    fun logRotatesPastHalfAMebibyte() {
        val log = File(LogStore.dir, "app.log")
        // 524289 bytes is 512 × 1024 + 1, one byte past half a mebibyte.
        log.writeText("x".repeat(524289))
        Timber.w("after rotation")
        // The whole oversized file moves to app.log.1 unchanged, and the new line starts a fresh
        // app.log.
        assertEquals(524289, File(LogStore.dir, "app.log.1").length())
        assertTrue(log.readText().endsWith("after rotation\n"))
    }

    @Test
    fun migrationTwoMovesTheDiademSettingOnce() {
        // Leftovers that migration 2 is expected to clear.
        app.nm.createNotificationChannel(NotificationChannel("updateAvailable", "old", NotificationManager.IMPORTANCE_LOW))
        File(app.cacheDir, "update.apk").writeText("old")
        // Removing migration.version makes the next start run the migrations again.
        app.pref.edit { remove("migration.version"); putBoolean("start_map.diadem", true) }
        restart()
        assertEquals("diadem", app.pref.getString("start_map.service", null))
        assertFalse(app.pref.contains("start_map.diadem"))
        assertNull(app.nm.getNotificationChannel("updateAvailable"))
        assertFalse(File(app.cacheDir, "update.apk").exists())

        // An existing choice wins over the old setting.
        app.pref.edit { remove("migration.version"); putBoolean("start_map.diadem", true); putString("start_map.service", "stats") }
        restart()
        assertEquals("stats", app.pref.getString("start_map.service", null))
        assertFalse(app.pref.contains("start_map.diadem"))
    }

    @Test
    fun bubbleRestartsOnlyWhenEnabledAndOverlaysAllowed() {
        app.pref.edit { putBoolean("floating.enabled", true) }
        ShadowSettings.setCanDrawOverlays(false)
        restart()
        // With overlays refused, no service starts even though the bubble is enabled.
        assertNull(shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        restart()
        assertEquals(ComponentName(app, FloatingBubbleService::class.java), shadowOf(app).nextStartedService.component)
    }
}
