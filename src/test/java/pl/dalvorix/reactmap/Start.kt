package pl.dalvorix.reactmap

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import pl.dalvorix.reactmap.follower.BackgroundLocationReceiver
import stubs.AndroidKeyStoreStandIn
import stubs.MapSiteStub
import stubs.StubHosts

/**
 * The app's start under Robolectric, its host here, doing the host's part and no more. Not part of
 * the test run: `mvn -q test -Dtest=Start -Dstart="ARGS"` (see README). ARGS, in order:
 * `--onboarded` (an install that went through onboarding), https links (the first is the launch's
 * VIEW link, else the launcher starts the app; later ones come as links from another app),
 * `--signed-in` (the map page's session cookie from the stub), `--follow=LAT,LON` (location
 * granted, following on, one fix delivered), `--action=NAME` (a token-protected action to
 * MainActivity, as the notification sends it), `--notification` (a tap on the control
 * notification), or a view id to tap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class Start {
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val shown get() = controllers.last { !it.get().isFinishing }.get()

    @Test
    fun start() {
        val args = System.getProperty("start", "").split(' ').filter { it.isNotEmpty() }
        // The app's https hosts always go to a stub on this machine: the one started by hand, or one here.
        StubHosts.install(Integer.getInteger("stub.port") ?: MapSiteStub(0, "2.10.0").port())
        AndroidKeyStoreStandIn.register()
        val app = App.app
        // A run that continues an earlier install: onboarded, with notifications allowed.
        if ("--onboarded" in args) TestSupport.onboard()
        val link = args.firstOrNull { it.startsWith("https://") }
        open(if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)
        else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        for (arg in args) {
            when {
                arg == link || arg == "--onboarded" -> continue
                arg.startsWith("https://") -> app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(arg))
                    .setClass(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                arg == "--signed-in" -> TestSupport.signIn()
                arg.startsWith("--follow=") -> {
                    val (lat, lon) = arg.substringAfter('=').split(',').map { it.toDouble() }
                    TestSupport.grantLocation()
                    BackgroundLocationReceiver.enabled = true
                    BackgroundLocationReceiver().onReceive(app, TestSupport.locationBroadcast(lat, lon))
                    println("LocationSetter: " + TestSupport.awaitWork("LocationSetter"))
                }
                arg.startsWith("--action=") -> app.startActivity(Intent(app, MainActivity::class.java)
                    .setAction("pl.dalvorix.reactmap.action." + arg.substringAfter('='))
                    .putExtra("pl.dalvorix.reactmap.token", app.intentToken).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                arg == "--notification" -> shadowOf(app.nm).allNotifications.first { it.channelId.startsWith("control") }.contentIntent.send()
                else -> {
                    val id = app.resources.getIdentifier(arg, "id", app.packageName)
                    val view = dialog()?.findViewById(id) ?: shown.findViewById<View>(id)
                    checkNotNull(view) { "no view $arg on screen" }.performClick()
                }
            }
            TestSupport.idle()
            follow()
            Thread.sleep(300)
            TestSupport.idle()
        }
        report()
    }

    private fun open(intent: Intent) {
        val component = intent.component?.className
        val current = controllers.lastOrNull { !it.get().isFinishing }
        if (current != null && current.get().javaClass.name == component && component == MainActivity::class.java.name) {
            current.newIntent(intent)
        } else if (component != null && component.startsWith("pl.dalvorix.reactmap.")) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component) as Class<out Activity>
            controllers += Robolectric.buildActivity(type, intent).setup()
        } else {
            println("Outside the app: $intent ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }.orEmpty()}")
        }
        TestSupport.idle()
        follow()
    }

    /** The WebView engine's part, which Robolectric's WebView leaves out: each new load finishes. */
    private var finished: String? = null

    private fun finishPageLoad() {
        val web = (controllers.lastOrNull { !it.get().isFinishing }?.get() as? MainActivity)?.currentFragment?.web ?: return
        val url = shadowOf(web).lastLoadedUrl
        if (url == null || url == finished) return
        finished = url
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        TestSupport.idle()
    }

    private fun follow() {
        finishPageLoad()
        while (true) open(shadowOf(App.app).nextStartedActivity ?: return)
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun report() {
        val activity = shown
        println("Activity: ${activity.javaClass.simpleName}")
        val roots = listOfNotNull(activity.window.decorView, dialog()?.window?.decorView)
        println("Texts: " + roots.flatMap { texts(it) })
        if (activity is MainActivity) println("WebView: ${activity.currentFragment?.web?.let { shadowOf(it).lastLoadedUrl }}")
        shadowOf(App.app.nm).allNotifications.forEach { n ->
            println("Notification [${n.channelId}] ${n.extras.getCharSequence("android.title")}: ${n.extras.getCharSequence("android.text")}" +
                " actions=${n.actions?.map { it.title }.orEmpty()}")
        }
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.DKGRAY)
        for (root in roots) {
            canvas.save()
            canvas.translate((1080 - root.width) / 2f, (1920 - root.height).toFloat() * if (root == roots.first()) 0f else 0.5f)
            root.draw(canvas)
            canvas.restore()
        }
        val file = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
