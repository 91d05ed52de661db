/*
 * Sets up process-wide state when the app starts: device-protected storage, preferences, logging,
 * notification channels, WorkManager and optional floating bubble. The lazy properties read from
 * deviceStorage and the preferences, so they work only after onCreate has assigned deviceStorage.
 * onCreate runs in a fixed order: storage, log directory, Timber tree, channels, a one-time
 * migration, WorkManager, then background location and the bubble. The companion's app field
 * exposes this instance to the rest of the program.
 */
package pl.dalvorix.reactmap

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.UserManager
import android.provider.Settings
import android.util.Log

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.edit
import androidx.work.Configuration
import androidx.work.WorkManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.color.DynamicColors

import kotlinx.coroutines.Dispatchers

import moe.pogo.reactmap.R

import pl.dalvorix.reactmap.floating.FloatingBubbleService
import pl.dalvorix.reactmap.follower.BackgroundLocationReceiver
import pl.dalvorix.reactmap.util.DeviceStorageApp
import pl.dalvorix.reactmap.util.LogStore
import pl.dalvorix.reactmap.webkit.ReactMapFragment

import timber.log.Timber

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID

class App : Application() {
	lateinit var deviceStorage: DeviceStorageApp
	lateinit var work: WorkManager
	/**
	 * Lazy and backed by deviceStorage, so reading it before onCreate assigns deviceStorage throws
	 * an UninitializedPropertyAccessException.
	 */
	val pref: SharedPreferences by lazy { deviceStorage.getSharedPreferences("reactmap", Context.MODE_PRIVATE) }
	val fusedLocation: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(deviceStorage) }
	val nm: NotificationManager by lazy { getSystemService(NotificationManager::class.java) }
	val userManager: UserManager by lazy { getSystemService(UserManager::class.java) }
	/**
	 * Made once per install: a random UUID is stored under "intent.token" on first read, and later
	 * reads return that stored value.
	 */
	val intentToken: String by lazy {
		pref.getString("intent.token", null) ?: run {
			val string = UUID.randomUUID().toString()
			pref.edit {
				putString("intent.token", string)
			}
			string
		}
	}

	val customTabsIntent: CustomTabsIntent by lazy {
		CustomTabsIntent.Builder()
			.setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
			.setColorSchemeParams(
				CustomTabsIntent.COLOR_SCHEME_LIGHT,
				CustomTabColorSchemeParams.Builder()
					.setToolbarColor(getColor(R.color.main_blue))
					.build()
			)
			.setColorSchemeParams(
				CustomTabsIntent.COLOR_SCHEME_DARK,
				CustomTabColorSchemeParams.Builder()
					.setToolbarColor(getColor(R.color.main_blue))
					.build()
			)
			.build()
	}

	val startUrl: String
		get() {
			val service = StartServices.byId(pref.getString("start_map.service", null))
			return service.url
		}

	/**
	 * Keeps startUrl only when its lowercased host is in ReactMapFragment.mapHosts; any other
	 * host, or a URL with no host, falls back to the fixed default URL.
	 */
	val activeUrl: String get() = startUrl.takeIf {
		Uri.parse(it).host?.lowercase(Locale.ENGLISH) in ReactMapFragment.mapHosts
	} ?: "https://maps.example"
	
	override fun onCreate() {
		super.onCreate()

		app = this
		// Preferences are moved into device storage here, before pref is first read further down.
		deviceStorage = DeviceStorageApp(this).also {
			it.moveSharedPreferencesFrom(this, "reactmap")
		}

		System.setProperty("kotlinx.coroutines.debug", "on")

		// Setup log store
		synchronized(LogStore.lock) {
			// Set only when empty, so a directory that is already set is kept.
			if (LogStore.dir == null) {
				LogStore.dir = File(deviceStorage.filesDir, "logs").also { it.mkdirs() }
			}
		}

		// A throwable-free DEBUG message skips logcat. When a throwable is attached, only DEBUG or
		// WARN and higher reach logcat, once as text and once with the stack trace.
		Timber.plant(object : Timber.DebugTree() {
			override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
				if (t == null) {
					if (priority != Log.DEBUG) {
						Log.println(priority, tag, message)
					}
				} else if (priority >= Log.WARN || priority == Log.DEBUG) {
					Log.println(priority, tag, message)
					Log.w(tag, message, t)
				}

				// Every INFO or higher message is also written to the file, whether or not it went
				// to logcat.
				if (priority >= Log.INFO) {
					val dir = LogStore.dir
					if (dir != null) {
						// Maps the priority to one letter, e.g. priority 4 (INFO) gives 'I' and 6
						// (ERROR) gives 'E'; out-of-range values give 'X'.
						val level = if (priority in 0..7) "XXVDIWEA"[priority] else 'X'
						val time = LocalDateTime.now().format(LogStore.timeFmt)
						synchronized(LogStore.lock) {
							try {
								val file = File(dir, "app.log")
								// Rotate the log once it grows past 512 KiB
								if (file.length() > 524288L) {
									// Only one older file is kept, so the previous app.log.1 is
									// lost on each rotation.
									val rotated = File(dir, "app.log.1")
									if (rotated.exists()) {
										rotated.delete()
									}
									file.renameTo(rotated)
								}
								file.appendText("$time $level/${tag ?: "-"}: $message\n")
								if (t != null) {
									val writer = StringWriter()
									val printWriter = PrintWriter(writer)
									t.printStackTrace(printWriter)
									printWriter.flush()
									file.appendText(writer.toString())
								}
							} catch (e: IOException) {
							}
						}
					}
				}
			}
		})

		// The ids "control", "control_silent" and "locationSetterError" are the names that
		// notifications must use to post to these channels.
		nm.createNotificationChannels(
			mutableListOf(
				NotificationChannel(
					"control",
					getText(R.string.notification_channel_site_controller),
					NotificationManager.IMPORTANCE_LOW,
				).apply {
					lockscreenVisibility = Notification.VISIBILITY_SECRET
					setShowBadge(false)
				},
				NotificationChannel(
					"control_silent",
					getText(R.string.notification_channel_site_controller_silent),
					NotificationManager.IMPORTANCE_MIN,
				).apply {
					lockscreenVisibility = Notification.VISIBILITY_SECRET
					setShowBadge(false)
				},
				NotificationChannel(
					"locationSetterError",
					getText(R.string.notification_channel_webhook_failed),
					NotificationManager.IMPORTANCE_HIGH,
				).apply {
					lightColor = getColor(R.color.main_orange)
					enableLights(true)
				},
			)
		)

		// Migrate old notification channels and settings
		if (pref.getInt("migration.version", 0) < 2) {
			// Remove old notification channels
			nm.deleteNotificationChannel("updateAvailable")
			nm.deleteNotificationChannel("locationSetter")
			nm.deleteNotificationChannel("locationSetterSuccess")

			File(cacheDir, "update.apk")
				.takeIf { it.exists() }
				?.delete()

			// Runs only when the old key exists. A true value becomes the "diadem" service, but
			// only if no service was already chosen; the old key is removed either way.
			val oldDiadenSetting = "start_map.diadem"
			if (pref.contains(oldDiadenSetting)) {
				val oldDiademValue = pref.getBoolean(oldDiadenSetting, false)
				pref.edit {
					if (oldDiademValue && !pref.contains("start_map.service")) {
						putString("start_map.service", "diadem")
					}
					remove(oldDiadenSetting)
				}
			}

			// Recording version 2 makes the whole migration block run only once.
			pref.edit {
				putInt("migration.version", 2)
			}
		}

		// WorkManager is set up with its workers on Dispatchers.IO and must be ready before
		// getInstance on the next line and before BackgroundLocationReceiver.setup.
		WorkManager.initialize(
			deviceStorage,
			Configuration.Builder()
				.setWorkerCoroutineContext(Dispatchers.IO)
				.build()
		)
		work = WorkManager.getInstance(deviceStorage)
		BackgroundLocationReceiver.setup()
		DynamicColors.applyToActivitiesIfAvailable(this)
		// The bubble starts only when the user enabled it and overlay permission is still granted.
		if (pref.getBoolean("floating.enabled", false) && Settings.canDrawOverlays(this)) {
			FloatingBubbleService.start(this)
		}
	}

	companion object {
		/**
		 * Assigned at the start of onCreate; reading it before then throws.
		 */
		lateinit var app: App
	}
}
