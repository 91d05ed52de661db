package pl.dalvorix.reactmap

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import moe.pogo.reactmap.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import pl.dalvorix.reactmap.floating.FloatingBubbleService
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
 * notification), a view id to tap, or else a quick-menu entry id (`location`, `floating`, `stats`…) to
 * tap in the shown menu. Permission prompts are answered Allow, the overlay-permission screen's switch
 * is turned on, and the services the app starts run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class Start {
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val shown get() = controllers.last { !it.get().isFinishing }.get()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val answered = mutableSetOf<Any>()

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
                    if (view != null) view.performClick() else tapEntry(arg)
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
        } else if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            allow(intent)
        } else if (intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION && intent.data?.schemeSpecificPart == App.app.packageName) {
            // The user turns the switch on and goes back to the app.
            ShadowSettings.setCanDrawOverlays(true)
            println("Overlay permission: on")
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

    /** The user taps Allow: the asking activity gets the result as the system's prompt gives it. */
    private fun allow(prompt: Intent) {
        val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val asking = controllers.map { it.get() }.last { shadowOf(it).lastRequestedPermission?.let { r -> r.requestedPermissions.contentEquals(names) && answered.add(r) } == true }
        shadowOf(App.app).grantPermissions(*names)
        println("Allowed: ${names.toList()}")
        shadowOf(asking).receiveResult(prompt, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size)))
    }

    /** A finger on the shown quick menu's entry; one kept below is first moved up (long press, tap it, Done). */
    private fun tapEntry(entry: String) {
        val menu = checkNotNull(dialog()?.takeIf { it.findViewById<View>(R.id.qm_visible) != null }) { "no view $entry on screen" }
        fun item(grid: Int) = TestSupport.quickMenuItem(menu, grid, entry)
        if (item(R.id.qm_visible) == null) {
            TestSupport.quickMenuGrid(menu, R.id.qm_visible).getChildAt(0).performLongClick()
            checkNotNull(item(R.id.qm_hidden)) { "no quick-menu entry $entry" }.performClick()
            menu.findViewById<View>(R.id.qm_done).performClick()
        }
        item(R.id.qm_visible)!!.performClick()
    }

    private fun follow() {
        finishPageLoad()
        val shadow = shadowOf(App.app)
        // Android's part for services: one the app starts is created and started, one it stops is destroyed.
        while (true) {
            val started = shadow.nextStartedService ?: break
            val name = started.component!!.className
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<out Service>, started).create() }.startCommand(0, 1)
        }
        while (true) services.remove((shadow.nextStoppedService ?: break).component!!.className)?.destroy()
        while (true) open(shadow.nextStartedActivity ?: return)
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun report() {
        val activity = shown
        println("Activity: ${activity.javaClass.simpleName}")
        val roots = listOfNotNull(activity.window.decorView, dialog()?.window?.decorView)
        println("Texts: " + roots.flatMap { texts(it) })
        if (activity is MainActivity) println("WebView: ${activity.currentFragment?.web?.let { shadowOf(it).lastLoadedUrl }}")
        println("Services: ${services.keys.map { it.substringAfterLast('.') }}; bubble on screen: ${FloatingBubbleService.instance?.bubble?.isShown == true}")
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
