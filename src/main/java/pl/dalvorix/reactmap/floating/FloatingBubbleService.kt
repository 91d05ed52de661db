/*
 * Runs as a foreground service that keeps a small icon in a system overlay window while the
 * service is alive. onCreate starts the foreground notification, builds the window parameters and
 * the view, and adds the view. The touch listener moves the window by editing those same
 * parameters, and it turns a touch that barely moved into a click that opens the quick menu in a
 * new task. onDestroy removes the view. The companion's instance is set only while the service
 * exists, and start records that the bubble is enabled before starting the service.
 */
package pl.dalvorix.reactmap.floating

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.app.ServiceCompat
import androidx.core.content.edit
import moe.pogo.reactmap.R
import pl.dalvorix.reactmap.App
import pl.dalvorix.reactmap.QuickMenuActivity
import kotlin.math.abs

/** Foreground service showing a draggable overlay bubble that opens the quick menu. */
class FloatingBubbleService : Service() {
    var bubble: View? = null
    private val wm by lazy { getSystemService(WindowManager::class.java) }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate() {
        super.onCreate()
        // Published here and cleared in onDestroy.
        instance = this
        // Uses notification id 4 on the control_silent channel with the special-use type.
        ServiceCompat.startForeground(
            this, 4,
            Notification.Builder(this, "control_silent")
                .setSmallIcon(R.drawable.ic_reactmap)
                .setContentTitle(getText(R.string.quick_menu_floating))
                .build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
        // 56 dp in pixels; at density 2.0 this is 112, which also sets the tap threshold below.
        val size = (56 * resources.displayMetrics.density).toInt()
        val lp = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // Top-start gravity makes x and y offsets from the top-left corner, which the drag
            // arithmetic adds to; at density 2.0 the bubble starts 336 px down.
            gravity = Gravity.TOP or Gravity.START
            y = size * 3
        }
        val view = ImageView(this).apply {
            setImageResource(R.drawable.ic_reactmap)
            contentDescription = getText(R.string.quick_menu_floating)
            setOnClickListener {
                startActivity(Intent(this@FloatingBubbleService, QuickMenuActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // Dragging moves the bubble; a touch that barely moved is a tap.
        var startX = 0f
        var startY = 0f
        var originX = 0
        var originY = 0
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Remembers where the finger and the window were when the touch began.
                    startX = event.rawX; startY = event.rawY; originX = lp.x; originY = lp.y
                }
                MotionEvent.ACTION_MOVE -> {
                    lp.x = originX + (event.rawX - startX).toInt()
                    lp.y = originY + (event.rawY - startY).toInt()
                    wm.updateViewLayout(v, lp)
                }
                // With a size of 112, a touch that moved less than 28 px on both axes counts as a
                // tap.
                MotionEvent.ACTION_UP -> if (abs(event.rawX - startX) < size / 4 && abs(event.rawY - startY) < size / 4) v.performClick()
            }
            // Every event is consumed, so clicks come only from the performClick above.
            true
        }
        wm.addView(view, lp)
        bubble = view
    }

    override fun onDestroy() {
        // bubble is null when onCreate did not get as far as adding the view.
        bubble?.let { wm.removeView(it) }
        bubble = null
        instance = null
        super.onDestroy()
    }

    companion object {
        var instance: FloatingBubbleService? = null

        fun start(context: Context) {
            App.app.pref.edit { putBoolean("floating.enabled", true) }
            // Android requires the service to call startForeground shortly after it is started this way.
            context.startForegroundService(Intent(context, FloatingBubbleService::class.java))
        }
    }
}
