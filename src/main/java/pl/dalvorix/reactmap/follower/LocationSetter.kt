package pl.dalvorix.reactmap.follower

import android.content.Context
import android.location.Location
import android.util.Base64
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import moe.pogo.reactmap.R
import org.json.JSONException
import org.json.JSONObject
import pl.dalvorix.reactmap.App
import pl.dalvorix.reactmap.util.getReadableMessage
import pl.dalvorix.reactmap.util.maybeNotifyError
import pl.dalvorix.reactmap.util.notifyError
import pl.dalvorix.reactmap.webkit.ReactMapHttpEngine
import pl.dalvorix.reactmap.webkit.SiteController
import timber.log.Timber

class LocationSetter(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * Transport-level failures (IOException) end the attempt as Retry.
     * Any other failure is logged, reported via maybeNotifyError() and
     * ends the attempt as Failure.
     */
    override suspend fun doWork(): Result {
        return try {
            // A missing key yields NaN, and JSONObject.put rejects NaN with a JSONException, so
            // the attempt ends in the generic catch as a failure.
            val latitude = inputData.getDouble(KEY_LATITUDE, Double.NaN)
            val longitude = inputData.getDouble(KEY_LONGITUDE, Double.NaN)
            val url = URL_USER_API_LOCATION

            val firstToken = withContext(Dispatchers.IO) { LocationApiToken.ensure(force = false) }
            when (val first = submit(latitude, longitude, url, firstToken)) {
                is Outcome.Done -> first.result
                Outcome.Unauthorized -> {
                    val secondToken = withContext(Dispatchers.IO) { LocationApiToken.ensure(force = true) }
                    // Comparing against the first token avoids repeating a request that was
                    // already rejected with the same credentials.
                    val second = if (secondToken == null || secondToken == firstToken) {
                        // No distinct fresh token -- retrying wouldn't
                        // change anything.
                        Outcome.Unauthorized
                    } else {
                        submit(latitude, longitude, url, secondToken)
                    }
                    when (second) {
                        is Outcome.Done -> second.result
                        Outcome.Unauthorized -> {
                            // Token rejected even after a forced re-mint:
                            // stop background following and notify right
                            // away.
                            withContext(Dispatchers.Main) {
                                // Receiver state is only changed on the main thread, here and
                                // after a successful submit.
                                BackgroundLocationReceiver.stop()
                            }
                            val errorText = App.app.getString(R.string.error_location_auth)
                            errorText.notifyError()
                            Result.failure()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            Timber.d(e)
            Result.retry()
        } catch (e: CancellationException) {
            // A cancellation ends the attempt as a failure.
            Result.failure()
        } catch (e: Exception) {
            // Any other failure: log it and surface its message.
            Timber.w(e)
            e.getReadableMessage().maybeNotifyError()
            Result.failure()
        }
    }

    /**
     * Splitting 401 out lets doWork retry once with a freshly minted token before giving up.
     */
    private sealed interface Outcome {
        /** Location POST didn't reject the token -- terminal either way. */
        data class Done(val result: Result) : Outcome

        /** HTTP 401 -- caller decides whether to force-remint and retry. */
        object Unauthorized : Outcome
    }

    private suspend fun submit(
        latitude: Double,
        longitude: Double,
        url: String,
        token: String?,
    ): Outcome {

        val connection = ReactMapHttpEngine.connectWithCookie(url) {
            requestMethod = "POST"
            // Redirects are not followed, so an auth failure shows up as
            // its own status code.
            instanceFollowRedirects = false
            addRequestProperty("Content-Type", "application/json")
            addRequestProperty("Accept", "application/json")
            // Without a token, the request relies on the cookie alone and sends no Authorization
            // header.
            if (token != null) {
                // NO_WRAP keeps the encoded credentials on one line, because a line break inside a
                // header value would corrupt the request.
                val credentials = Base64.encodeToString(
                    "android:$token".toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP,
                )
                addRequestProperty("Authorization", "Basic $credentials")
            }
            val body = JSONObject().apply {
                put("lat", latitude)
                put("lon", longitude)
            }.toString().toByteArray(Charsets.UTF_8)
            doOutput = true
            // The fixed length is the UTF-8 byte count, not the character count, and must be set
            // before the output stream is opened.
            setFixedLengthStreamingMode(body.size)
            outputStream.use { it.write(body) }
        }
        return try {
            handleResponse(latitude, longitude, url, connection)
        } finally {
            // Disconnecting in finally releases the connection even when reading the response
            // throws.
            connection.disconnect()
        }
    }

    /**
     * Outcome depends on the HTTP code (see submit()):
     * - 200 + {"status":"success"} → success()
     * - 200 with any other body → retry() with an error message
     * - 400 → failure()
     * - 401 → Unauthorized (see doWork())
     * - any other code → retry() with an error message
     */
    private suspend fun handleResponse(
        latitude: Double,
        longitude: Double,
        url: String,
        connection: HttpURLConnection,
    ): Outcome {
        val code = connection.responseCode
        if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            Timber.w(Exception("400 ${connection.errorStream?.bufferedReader()?.readText().orEmpty()}"))
            return Outcome.Done(Result.failure())
        } else if (code != HttpURLConnection.HTTP_OK) {
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                val body = connection.errorStream?.bufferedReader()?.readText().orEmpty()
                Timber.d("401 $body")
                return Outcome.Unauthorized
            } else {
                val body = connection.errorStream?.bufferedReader()?.readText().orEmpty()
                // Server errors are logged at debug level, while other unexpected codes are logged
                // as warnings.
                if (code in 500 until 600) {
                    Timber.d(Exception("$code $body"))
                } else {
                    Timber.w(Exception("$code $body"))
                }
                // Non-JSON body or a body without a usable "error" string
                // → fall back to the generic message.
                val message = try {
                    // optString returns an empty string for a missing key, which takeIf turns into
                    // null.
                    JSONObject(body).optString("error")
                        .takeIf { it.isNotBlank() }
                } catch (_: JSONException) {
                    null
                } ?: App.app.getString(R.string.error_location_update_failed)
                message.maybeNotifyError()
                return Outcome.Done(Result.retry())
            }
        }

        // Any HTTP 200 that isn't specifically {"status": "success"} isn't
        // treated as confirmation; retry() instead.
        val body = connection.inputStream.bufferedReader().readText()
        val isSuccess = try {
            // A missing "status" key yields an empty string and counts as not successful.
            JSONObject(body).optString("status") == "success"
        } catch (_: JSONException) {
            false
        }
        return if (isSuccess) {
            // Record the submitted position as the last location and clear
            // the failure state.
            withContext(Dispatchers.Main) {
                val responseLocation = Location("bg").apply {
                    setLatitude(latitude)
                    setLongitude(longitude)
                    time = System.currentTimeMillis()
                }
                // Cached and persisted last-location state is updated only for the location
                // endpoint.
                if (url == URL_USER_API_LOCATION) {
                    // The persisted location is kept as the actual position when present;
                    // otherwise the submitted one stands in for both.
                    val actual = BackgroundLocationReceiver.persistedLastLocation?.location
                        ?: responseLocation
                    val lastLocation = LastLocation(actual, responseLocation)
                    // The cache is updated before persisting, so readers on the main thread see
                    // the new value before the disk write finishes.
                    BackgroundLocationReceiver.cachedLastLocation = lastLocation
                    BackgroundLocationReceiver.lastLocationLoaded = true
                    // Persisting runs on the I/O executor to keep disk work off the main thread.
                    BackgroundLocationReceiver.ioExecutor.execute {
                        BackgroundLocationReceiver.persistLastLocation(lastLocation)
                    }
                    BackgroundLocationReceiver.consecutiveFailures = 0
                    // Clears the location error notification.
                    App.app.nm.cancel(3)
                    SiteController.active?.refreshNotification()
                }
            }
            Outcome.Done(Result.success())
        } else {
            Timber.w(Exception("Unexpected 200 body: $body"))
            App.app.getText(R.string.error_location_update_failed).maybeNotifyError()
            Outcome.Done(Result.retry())
        }
    }

    companion object {
        const val KEY_LATITUDE = "latitude"
        const val KEY_LONGITUDE = "longitude"
        const val URL_USER_API_LOCATION = "https://location.example/user-api/location"
    }
}
