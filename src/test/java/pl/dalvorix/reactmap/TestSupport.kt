package pl.dalvorix.reactmap

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.webkit.CookieManager
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import com.google.android.gms.location.LocationResult
import com.google.android.material.R as MaterialR
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.dalvorix.reactmap.quickmenu.QuickMenuAdapter

/** What the tests and the start share: the user's part and the host's part of a run. */
object TestSupport {
    fun onboard() {
        App.app.pref.edit { putBoolean("onboarded", true) }
        shadowOf(App.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Signs in on the map site (the stub), leaving its session cookie in the WebView as the page does. */
    fun signIn() {
        val conn = URL("https://map.example/login").openConnection()
        CookieManager.getInstance().setCookie("https://map.example", conn.getHeaderField("Set-Cookie"))
    }

    fun grantLocation() = shadowOf(App.app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )

    fun startMain(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets 50 ms of the main looper's time pass, so animations and timed messages run. */
    fun tick() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))

    /** The system's part: tells the network callbacks that an internet connection is up. */
    fun networkAvailable() {
        val cm = App.app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork ?: ShadowNetwork.newInstance(1)
        val caps = ShadowNetworkCapabilities.newInstance().also {
            for (capability in listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
                NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
                NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
            )) shadowOf(it).addCapability(capability)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        for (callback in shadowOf(cm).networkCallbacks) {
            callback.onCapabilitiesChanged(network, caps)
            callback.onBlockedStatusChanged(network, false)
        }
    }

    /** Runs [block] off the main thread while the main looper keeps running, as on a device. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun <T> await(block: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        val end = System.currentTimeMillis() + 20_000
        while (!result.isCompleted && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        idle()
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        return result.getCompleted()
    }

    /** Lets WorkManager run the unique work [name] on a connected network; its states when done. */
    fun awaitWork(name: String): List<WorkInfo.State> {
        val end = System.currentTimeMillis() + 30_000
        var infos = App.app.work.getWorkInfosForUniqueWork(name).get()
        while (System.currentTimeMillis() < end && infos.any { !it.state.isFinished && (it.state != WorkInfo.State.ENQUEUED || it.runAttemptCount == 0) }) {
            networkAvailable()
            idle()
            Thread.sleep(50)
            infos = App.app.work.getWorkInfosForUniqueWork(name).get()
        }
        return infos.map { it.state }
    }

    /** A site on this machine: [answer] gives each request's status and body. */
    fun site(answer: (HttpExchange) -> Pair<Int, String>): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val (code, body) = answer(ex)
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

    /** The newest shown view with [id]: snackbars stack while older ones leave. */
    fun newest(activity: Activity, id: Int): View? {
        val found = mutableListOf<View>()
        fun walk(v: View) {
            if (v.id == id && v.isShown) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found.lastOrNull()
    }

    fun snackbar(activity: Activity) = (newest(activity, MaterialR.id.snackbar_text) as TextView?)?.text?.toString()

    /** Lets the looper's time pass until the newest snackbar says [text] (null: none is shown); what it says then. */
    fun awaitSnackbar(activity: Activity, text: String?): String? {
        val end = System.currentTimeMillis() + 20_000
        while (snackbar(activity) != text && System.currentTimeMillis() < end) {
            tick()
            Thread.sleep(10)
        }
        return snackbar(activity)
    }

    /** The quick menu's [grid] in [dialog], laid out on a 1080 px wide screen. */
    fun quickMenuGrid(dialog: Dialog, grid: Int): RecyclerView = dialog.findViewById<RecyclerView>(grid).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
    }

    /** The view of [entry] in that grid; null when the grid does not hold it. */
    fun quickMenuItem(dialog: Dialog, grid: Int, entry: String): View? = quickMenuGrid(dialog, grid).run {
        findViewHolderForAdapterPosition((adapter as QuickMenuAdapter).items.indexOf(entry))?.itemView
    }

    /** The broadcast the fused location provider sends with a new fix. */
    fun locationBroadcast(latitude: Double, longitude: Double): Intent = Intent().putExtra(
        "com.google.android.gms.location.EXTRA_LOCATION_RESULT",
        LocationResult.create(listOf(Location("fused").apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })),
    )
}
