/*
 * Checks a GitHub release endpoint for a newer version, offers it in a snackbar, then downloads,
 * signer-checks and installs the APK. Data flows from check or checkManual through fetchRelease,
 * parseRelease and isNewer to showUpdateSnackbar; its action runs downloadAndInstall, then
 * verifySignature, then installApk. Network and install work runs on Dispatchers.IO, and snackbars
 * are shown back on the caller's dispatcher. The shared state lives in App.app.pref:
 * "update.lastCheck" limits automatic checks to one per day, "update.manual.lastCheck" gives
 * manual checks a one-minute cooldown, and "update.launchAfter" is set before an install is
 * committed.
 */
package pl.dalvorix.reactmap.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.pogo.reactmap.R
import org.json.JSONObject
import pl.dalvorix.reactmap.App
import pl.dalvorix.reactmap.MainActivity
import timber.log.Timber

object UpdateChecker {

    private const val RELEASES_URL =
        "https://api.github.com/repos/example-dev/reactmap-android/releases/latest"
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

    /**
     * apkUrl is null when the release has no asset ending in ".apk". Skipped releases also get a
     * null apkUrl and version "0.0.0".
     */
    data class Release(val version: String, val apkUrl: String?)

    suspend fun checkManual(activity: MainActivity) {
        val now = System.currentTimeMillis()
        val last = App.app.pref.getLong("update.manual.lastCheck", 0L)
        /**
         * Only an elapsed time from 0 up to 59,999 ms hits the cooldown. A negative difference,
         * caused by the clock moving back, lets the check run.
         */
        if (now - last in 0..<60_000L) {
            // Rounds the remaining time up to whole seconds. For example, 15,500 ms elapsed gives
            // (60,999 − 15,500) / 1000 = 45, and 59,999 ms elapsed gives 1.
            val seconds = ((60_999L - (now - last)) / 1000).toInt().coerceAtLeast(1)
            Snackbar.make(
                activity.findViewById(R.id.content),
                activity.getString(R.string.update_cooldown, seconds),
                Snackbar.LENGTH_SHORT
            ).show()
            return
        }
        /**
         * Stored before the fetch, so a failed attempt still starts the cooldown.
         */
        App.app.pref.edit { putLong("update.manual.lastCheck", now) }
        val progress = activity.snack(R.string.update_checking, Snackbar.LENGTH_INDEFINITE)
        progress.show()
        try {
            val release = withContext(Dispatchers.IO) { fetchRelease() }
            // A successful manual check also resets the timer for automatic checks.
            App.app.pref.edit { putLong("update.lastCheck", now) }
            progress.dismiss()
            if (isNewer(release.version)) showUpdateSnackbar(activity, release)
            else Snackbar.make(
                activity.findViewById(R.id.content),
                activity.getString(R.string.update_latest, "2.10.0"),
                Snackbar.LENGTH_LONG
            ).show()
        } catch (e: kotlinx.coroutines.CancellationException) {
            // The indefinite progress snackbar must be dismissed here too. Cancellation is
            // rethrown so that it still propagates.
            progress.dismiss(); throw e
        } catch (e: Exception) {
            Timber.w(e, "Manual update check failed")
            progress.dismiss()
            activity.snack(R.string.update_server_unavailable, Snackbar.LENGTH_LONG).show()
        }
    }

    suspend fun check(activity: MainActivity) {
        val now = System.currentTimeMillis()
        val last = App.app.pref.getLong("update.lastCheck", 0L)
        try {
            // If the clock moved back, the difference is negative, so checks are skipped until a
            // day past the stored time.
            if (now - last < CHECK_INTERVAL_MS) return
            val release = withContext(Dispatchers.IO) { fetchRelease() }
            App.app.pref.edit { putLong("update.lastCheck", now) }
            if (isNewer(release.version)) showUpdateSnackbar(activity, release)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are only logged. The timestamp is not written, so the next call tries
            // again.
            Timber.d(e)
        }
    }

    private fun fetchRelease(): Release {
        val conn = (URL(RELEASES_URL).openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", "ReactMap-droid")
            setRequestProperty("Accept", "application/json")
            connectTimeout = 5000
            readTimeout = 5000
        }
        try {
            // An HTTP error status makes inputStream throw IOException, and bad JSON throws
            // JSONException. Both reach the callers' generic Exception handlers.
            return parseRelease(JSONObject(conn.inputStream.bufferedReader().readText()))
        } finally {
            conn.disconnect()
        }
    }

    private fun parseRelease(json: JSONObject): Release {
        // With the hard-coded local version, "0.0.0" never counts as newer, so prereleases and
        // drafts are ignored.
        if (json.optBoolean("prerelease") || json.optBoolean("draft"))
            return Release("0.0.0", null)
        var tag = json.getString("tag_name")
        // For example, "v2.11.0" becomes "2.11.0".
        if (tag.startsWith("v")) tag = tag.substring(1)
        var apkUrl: String? = null
        val assets = json.getJSONArray("assets")
        for (i in 0 until assets.length()) {
            val asset = assets.getJSONObject(i)
            // The first asset whose name ends in ".apk" is used, and any later ones are ignored.
            if (asset.getString("name").endsWith(".apk")) {
                apkUrl = asset.getString("browser_download_url")
                break
            }
        }
        return Release(tag, apkUrl)
    }

    /**
     * Drops any "-" or "+" suffix, parses each dot part as an integer (a non-number becomes 0),
     * and pads the shorter list with zeros. For example, "2.11.0-beta" → [2,11,0] against [2,10,0]
     * gives true at index 1, while "2.10" and "2.10.0" compare equal and give false.
     */
    private fun isNewer(remote: String): Boolean {
        val r = remote.substringBefore('-').substringBefore('+')
            .split('.').map { it.toIntOrNull() ?: 0 }
        val l = "2.10.0".substringBefore('-').substringBefore('+')
            .split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(r.size, l.size)) {
            val a = r.getOrElse(i) { 0 }
            val b = l.getOrElse(i) { 0 }
            if (a > b) return true
            if (a < b) return false
        }
        return false
    }

    private fun showUpdateSnackbar(activity: MainActivity, release: Release) {
        val bar = Snackbar.make(
            activity.findViewById(R.id.content),
            activity.getString(R.string.update_available, release.version),
            Snackbar.LENGTH_INDEFINITE
        )
        bar.setAction(R.string.update_action) {
            // Runs in the activity's lifecycleScope, so the download is cancelled if the activity
            // is destroyed.
            activity.lifecycleScope.launch { downloadAndInstall(activity, release) }
        }
        bar.show()
    }

    private suspend fun downloadAndInstall(activity: MainActivity, release: Release) {
        val progress = activity.snack(R.string.update_downloading, Snackbar.LENGTH_INDEFINITE)
        progress.show()
        try {
            val apk = withContext(Dispatchers.IO) {
                // A missing URL throws IllegalStateException, which the last catch handles.
                val url = checkNotNull(release.apkUrl) { "No APK asset in release" }
                // The file name is fixed, so each download overwrites the previous one.
                val file = File(App.app.cacheDir, "update.apk")
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                file
            }
            // Throws SecurityException on a signer mismatch, which stops the install before it
            // starts.
            verifySignature(apk)
            progress.dismiss()
            installApk(activity, apk)
        } catch (e: SecurityException) {
            Timber.w(e, "APK signature mismatch")
            progress.dismiss()
            activity.snack(R.string.update_failed, Snackbar.LENGTH_LONG).show()
        } catch (e: IOException) {
            Timber.w(e, "Update failed")
            progress.dismiss()
            activity.snack(R.string.update_failed, Snackbar.LENGTH_LONG).show()
        } catch (e: IllegalStateException) {
            Timber.w(e, "Update failed")
            progress.dismiss()
            activity.snack(R.string.update_failed, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun verifySignature(apk: File) {
        val pm = App.app.packageManager
        val installed = pm.getPackageInfo(App.app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            ?.signingInfo ?: throw SecurityException("No signing info for installed package")
        // From API 33 the flags must be passed as PackageInfoFlags, and the int overload is
        // deprecated.
        val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(
                apk.absolutePath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        }
        val downloaded = archive?.signingInfo ?: throw SecurityException("No signing info in APK")
        val installedHashes = signerHashes(installed)
        val apkHashes = signerHashes(downloaded)
        // The update must share at least one signer certificate with the installed app
        if (installedHashes.isEmpty() || (installedHashes intersect apkHashes).isEmpty()) {
            // The APK is deleted here only when the signers do not match.
            apk.delete()
            throw SecurityException("APK signature does not match installed package")
        }
    }

    /**
     * With several signers, the current content signers are used. Otherwise the certificate
     * history is used, which also includes rotated past certificates. Each certificate becomes a
     * SHA-256 hex string, and duplicates collapse in the set.
     */
    private fun signerHashes(info: SigningInfo): Set<String> {
        val signers: Array<Signature>? =
            if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        return (signers ?: emptyArray()).map { sha256(it.toByteArray()) }.toSet()
    }

    /**
     * Gives 64 lowercase hex characters, two per digest byte.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private suspend fun installApk(activity: MainActivity, apk: File) {
        withContext(Dispatchers.IO) {
            val installer = App.app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Limits the session to installing this app's own package.
            params.setAppPackageName(App.app.packageName)
            // The session id goes into both the broadcast action and the PendingIntent request
            // code, so each session gets its own receiver and intent.
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0L, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(out)
                }
                val action = "${App.app.packageName}.UPDATE_INSTALL_STATUS.$sessionId"
                // Weak, so a pending receiver does not keep the activity alive for up to ten
                // minutes.
                val activityRef = WeakReference(activity)
                lateinit var receiver: BroadcastReceiver
                val mainHandler = Handler(Looper.getMainLooper())
                // Both the timeout and the receiver run on the main looper. This flag makes
                // whichever comes second do nothing.
                val cleanedUp = arrayOf(false)
                // Unregisters the status receiver and removes the downloaded APK, only once
                val cleanup = Runnable {
                    if (cleanedUp[0]) return@Runnable
                    cleanedUp[0] = true
                    // Unregistering a receiver that is already unregistered throws, so the error
                    // is ignored.
                    runCatching { App.app.unregisterReceiver(receiver) }
                    apk.delete()
                }
                receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
                        // The system asks for user confirmation. NEW_TASK is needed when falling
                        // back to the application context. Returning keeps the receiver registered
                        // for the final status.
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            val confirm = IntentCompat.getParcelableExtra(
                                intent, Intent.EXTRA_INTENT, Intent::class.java
                            )
                            if (confirm != null) {
                                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                (activityRef.get() ?: App.app).startActivity(confirm)
                                return
                            }
                        } else {
                            // Every other status is final, so the timeout is cancelled and cleanup
                            // runs right away.
                            mainHandler.removeCallbacks(cleanup)
                            cleanup.run()
                            if (status != PackageInstaller.STATUS_SUCCESS) {
                                // The launch flag is cleared only when the install fails.
                                App.app.pref.edit { remove("update.launchAfter") }
                                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                                Timber.w("Install failed: status=$status msg=$message")
                                activityRef.get()?.snack(R.string.update_failed, Snackbar.LENGTH_LONG)?.show()
                            }
                        }
                    }
                }
                // Not exported, so only this app's own broadcast, which setPackage targets, can
                // reach the receiver.
                ContextCompat.registerReceiver(
                    App.app, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED
                )
                // Stop waiting for an install result after ten minutes
                mainHandler.postDelayed(cleanup, 600_000L)
                // FLAG_MUTABLE lets the installer add its status extras to the intent.
                val broadcast = PendingIntent.getBroadcast(
                    App.app, sessionId, Intent(action).setPackage(App.app.packageName),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // Set before commit, and it stays set after a successful install.
                App.app.pref.edit { putBoolean("update.launchAfter", true) }
                session.commit(broadcast.intentSender)
            }
        }
    }

    /**
     * Shorthand for a snackbar attached to the activity's content view.
     */
    private fun MainActivity.snack(text: Int, length: Int) =
        Snackbar.make(findViewById(R.id.content), text, length)
}
