/*
 * Receives fused location results as broadcasts, records the newest fix, and hands its coordinates
 * to a background job. Each fix is paired with the last submitted location read through
 * persistedLastLocation, cached in memory, written to a file on a single-thread executor, and
 * queued as a unique LocationSetter job that needs a network. The companion holds the shared
 * state: the enabled flag in preferences, whose setter starts or removes the updates, the cache
 * and its loaded flag, and the failure counter. The same lazily built PendingIntent is used both
 * to request updates and to remove them.
 */
package pl.dalvorix.reactmap.follower

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcel
import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.workDataOf
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import pl.dalvorix.reactmap.App
import pl.dalvorix.reactmap.webkit.SiteController
import timber.log.Timber

/** Receives the fused location updates while background following is on. */
class BackgroundLocationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no result, or with no location in its result, is ignored.
        val location = LocationResult.extractResult(intent)?.lastLocation ?: return
        // The new fix is the actual position; the last submitted one stays beside it.
        val lastLocation = LastLocation(location, persistedLastLocation?.submittedLocation)
        // Marked as loaded, so a later read of persistedLastLocation returns this fix rather than
        // the older one in the file.
        cachedLastLocation = lastLocation
        lastLocationLoaded = true
        // One thread keeps the file writes in order and off the receiver's thread.
        ioExecutor.execute { persistLastLocation(lastLocation) }
        // REPLACE drops a job still waiting from an earlier fix, so only the newest coordinates
        // are sent once a network is connected.
        App.app.work.enqueueUniqueWork(
            "LocationSetter",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<LocationSetter>()
                .setInputData(workDataOf(
                    LocationSetter.KEY_LATITUDE to location.latitude,
                    LocationSetter.KEY_LONGITUDE to location.longitude,
                ))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    companion object {
        private const val KEY_ENABLED = "location.follow"

        var enabled: Boolean
            get() = App.app.pref.getBoolean(KEY_ENABLED, false)
            set(value) {
                App.app.pref.edit { putBoolean(KEY_ENABLED, value) }
                // Turning it off removes the updates registered with the same PendingIntent;
                // turning it on goes through setup, which also checks permissions.
                if (value) setup() else App.app.fusedLocation.removeLocationUpdates(pendingIntent)
            }

        /**
         * Counted up by maybeNotifyError, which notifies from the third failure on; volatile so
         * each thread sees the latest count.
         */
        @Volatile
        var consecutiveFailures = 0
        /**
         * Shared with persistedLastLocation; lastLocationLoaded tells whether this value is
         * already valid, even when it is null.
         */
        var cachedLastLocation: LastLocation? = null
        var lastLocationLoaded = false
        val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Uses request code 0 and the same intent every time, so the request and the removal refer
         * to one PendingIntent.
         */
        private val pendingIntent by lazy {
            PendingIntent.getBroadcast(
                App.app, 0, Intent(App.app, BackgroundLocationReceiver::class.java),
                // The location service fills in the result, so the intent stays mutable.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
        }

        /**
         * Kept in the no-backup folder, so the file is left out of backups.
         */
        private val lastLocationFile get() = File(App.app.deviceStorage.noBackupFilesDir, "lastLocation")

        /** The last location kept on disk, read once. */
        val persistedLastLocation: LastLocation?
            get() {
                // The file is read at most once; after that the cache answers, even if the read
                // failed.
                if (!lastLocationLoaded) {
                    cachedLastLocation = try {
                        val bytes = lastLocationFile.readBytes()
                        val parcel = Parcel.obtain()
                        try {
                            // The bytes are loaded into a parcel and rewound to the start before
                            // the CREATOR reads them.
                            parcel.unmarshall(bytes, 0, bytes.size)
                            parcel.setDataPosition(0)
                            LastLocation.CREATOR.createFromParcel(parcel)
                        } finally {
                            parcel.recycle()
                        }
                    } catch (e: IOException) {
                        // A missing or unreadable file means there is no last location;
                        // lastLocationLoaded is still set, so the read is not retried.
                        null
                    }
                    lastLocationLoaded = true
                }
                return cachedLastLocation
            }

        fun persistLastLocation(lastLocation: LastLocation) {
            val parcel = Parcel.obtain()
            try {
                lastLocation.writeToParcel(parcel, 0)
                // The file holds the raw parcel bytes that persistedLastLocation reads back; a
                // failed write is only logged.
                lastLocationFile.writeBytes(parcel.marshall())
            } catch (e: IOException) {
                Timber.w(e)
            } finally {
                parcel.recycle()
            }
        }

        /** (Re)requests the updates while following is on and a location permission is held. */
        fun setup() {
            val app = App.app
            // Returns when following is off, or when neither fine nor coarse location is granted.
            if (!enabled || app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
            // Balanced power accuracy with a 60000 ms interval; calling again with the same
            // PendingIntent updates the existing request.
            app.fusedLocation.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 60_000L).build(),
                pendingIntent,
            )
        }

        /** Stops following, as when the location endpoint keeps refusing the token. */
        fun stop() {
            // The setter saves the flag and removes the updates, and the notification is then
            // refreshed to match.
            enabled = false
            SiteController.active?.refreshNotification()
        }
    }
}
