/*
 * Provides shared helpers: a raw Long duration encoding whose lowest bit marks milliseconds (1) or
 * nanoseconds (0), closing that keeps an earlier failure, HTTP error stream access, unwrapping of
 * exception messages, and the location-setter error notification. Failures reported through
 * maybeNotifyError raise a counter kept on BackgroundLocationReceiver, and notifyError posts the
 * notification only from the third consecutive failure on. The duration helpers saturate at the
 * infinite millisecond bound instead of overflowing.
 */
package pl.dalvorix.reactmap.util

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.RemoteException

import androidx.sqlite.SQLiteStatement

import java.io.Closeable
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import kotlin.ranges.coerceIn
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

import moe.pogo.reactmap.R

import pl.dalvorix.reactmap.App
import pl.dalvorix.reactmap.MainActivity
import pl.dalvorix.reactmap.follower.BackgroundLocationReceiver

import timber.log.Timber

// Adds two millisecond values, keeping the infinite bounds (+/-4611686018427387903) sticky.
public fun addMillisWithoutOverflow(millis: Long, other: Long): Long {
   // Two finite values are summed and clamped, so 4611686018427387900 + 10 gives the bound. If
   // only other is infinite, other is returned.
   if (millis != 4611686018427387903L && millis != -4611686018427387903L) {
      if (other != 4611686018427387903L && other != -4611686018427387903L) {
         return (millis + other).coerceIn(-4611686018427387903L, 4611686018427387903L)
      }
      return other
   }
   // An infinite millis absorbs any finite other, or an infinity of the same sign, because the xor
   // of equal signs is non-negative. Adding +bound and -bound gives a negative xor, so the call
   // falls through to the throw.
   if (-4611686018427387903L < other && other < 4611686018427387903L || (other xor millis) >= 0L) {
      return millis
   }
   throw IllegalArgumentException("Summing infinite durations of different signs is undefined.")
}

/**
 * Closes the statement without hiding an earlier failure. With no cause, a close exception
 * propagates; otherwise it is attached to cause as suppressed, so the caller can still rethrow the
 * original.
 */
internal fun closeFinally(statement: SQLiteStatement?, cause: Throwable?) {
   if (statement != null) {
      if (cause == null) {
         statement.close()
      } else {
         try {
            statement.close()
         } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
         }
      }
   }

}

// Raw duration value in milliseconds: shifted left with the lowest bit marking the millisecond unit.
public fun durationOfMillis(millis: Long): Long {
   // Example: 3 ms becomes (3 shl 1) + 1 = 7. The result only makes sense for values within the
   // infinite millisecond bound, because the shift drops the top bit.
   return (millis shl 1) + 1L
}

/**
 * Converts this count of unit into the raw duration encoding. Values small enough to hold as
 * nanoseconds are stored as nanos shifted left with low bit 0; larger ones fall back to
 * milliseconds with the low bit set.
 */
public fun Long.toDuration(unit: DurationUnit): Long {
   val timeUnit = unit.toTimeUnit()
   val nanos = TimeUnit.NANOSECONDS
   val maxInUnit = timeUnit.convert(4611686018426999999L, nanos)
   // maxInUnit is the nanosecond limit expressed in the target unit. For example, 5 seconds
   // becomes 5000000000 ns, which is shifted to 10000000000.
   if (-maxInUnit <= this && this <= maxInUnit) {
      return nanos.convert(this, timeUnit) shl 1
   }
   // For units of a millisecond or coarser, the multiplication is done by hand so the product can
   // saturate. Finer units go to the last line.
   if (unit.compareTo(DurationUnit.MILLISECONDS) >= 0) {
      val sign = java.lang.Long.signum(this).toLong()
      // Long.MIN_VALUE is clamped first, because its absolute value does not fit in a Long.
      var value = Math.abs(if (this < -9223372036854775807L) -9223372036854775807L else this)
      val multiplier: Long = when (unit) {
         DurationUnit.MILLISECONDS -> 1L
         DurationUnit.SECONDS -> 1000L
         DurationUnit.MINUTES -> 60000L
         DurationUnit.HOURS -> 3600000L
         DurationUnit.DAYS -> 86400000L
         else -> throw IllegalStateException("Wrong unit for millisMultiplier: " + unit)
      }
      // Multiply, saturating at the infinite millisecond bound.
      if (value == 0L) {
         value = 0L
      } else if (value == 1L) {
         value = if (multiplier <= 4611686018427387903L) multiplier else 4611686018427387903L
      } else if (multiplier == 1L) {
         if (value > 4611686018427387903L) {
            value = 4611686018427387903L
         }
      } else {
         // The sum of the operands' bit lengths estimates the product's width. Under 63 bits
         // cannot overflow, exactly 63 may pass the bound and is clamped, and anything wider
         // saturates. Example: 2^40 days gives 41 + 27 = 68 bits, so the result is the bound.
         val bits = 128 - java.lang.Long.numberOfLeadingZeros(value) - java.lang.Long.numberOfLeadingZeros(multiplier)
         if (bits < 63) {
            value *= multiplier
         } else if (bits <= 63) {
            value *= multiplier
            if (value > 4611686018427387903L) {
               value = 4611686018427387903L
            }
         } else {
            value = 4611686018427387903L
         }
      }

      // The sign is reapplied after the unsigned multiply.
      return durationOfMillis(sign * value)
   }
   // Sub-millisecond units that are out of nanosecond range are truncated to milliseconds and
   // clamped.
   return durationOfMillis(TimeUnit.MILLISECONDS.convert(this, timeUnit).coerceIn(-4611686018427387903L, 4611686018427387903L))
}

internal fun HttpURLConnection.findErrorStream(): InputStream {
   // errorStream is null when the server sent no error body, so the regular input stream is used
   // instead.
   return this.errorStream ?: this.inputStream
}

internal fun Exception.getReadableMessage(): String {
   var ex: Throwable = this
   // Unwrap reflection and IPC wrappers to reach the real cause.
   while (ex is InvocationTargetException || ex is RemoteException) {
      // Stops at the outermost wrapper that has no cause, so ex never becomes null.
      ex = ex.cause ?: break
   }
   // Falls back to the class name when the throwable has no message.
   return ex.localizedMessage ?: ex.javaClass.name
}

internal fun CharSequence.maybeNotifyError() {
   // The counter lives on BackgroundLocationReceiver and is only increased here. Every failure is
   // logged as a warning, but the notification is posted only from the third failure on.
   BackgroundLocationReceiver.consecutiveFailures++
   val failures = BackgroundLocationReceiver.consecutiveFailures
   Timber.w("LocationSetter failure #" + failures + ": " + this)
   if (failures >= 3) {
      notifyError()
   }

}

internal fun CharSequence.notifyError() {
   var body: String = this.toString()
   // Bodies longer than 1000 characters are cut to 1000 and given an ellipsis.
   if (body.length > 1000) {
      body = body.substring(0, 1000) + "\u2026"
   }

   val app = App.app
   val n = app.nm
   val b = Notification.Builder(app, "locationSetterError")
   b.setCategory(Notification.CATEGORY_ALARM)
   b.setColor(app.getColor(R.color.main_orange))
   b.setContentTitle(app.getText(R.string.notification_webhook_failed_title))
   b.setContentText(body)
   b.setGroup("locationSetterError")
   b.setSmallIcon(R.drawable.ic_notification_sync_problem)
   b.setShowWhen(true)
   // Tapping the notification opens MainActivity in configure mode and carries the token extra
   // along. FLAG_UPDATE_CURRENT with the fixed request code 2 refreshes the extras of an existing
   // PendingIntent rather than creating another.
   val intent = PendingIntent.getActivity(
      app,
      2,
      Intent(app, MainActivity::class.java)
         .setAction(MainActivity.ACTION_CONFIGURE)
         .setPackage(app.packageName)
         .putExtra("pl.dalvorix.reactmap.token", app.intentToken),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
   )
   b.setContentIntent(intent)
   b.setStyle(Notification.BigTextStyle().bigText(body))
   // The fixed id 3 makes each new error replace the previous notification instead of stacking.
   n.notify(3, b.build())
}

/**
 * Applies the same suppression rule as the SQLiteStatement overload to any java.io.Closeable.
 */
internal fun closeFinally(closeable: Closeable?, cause: Throwable?) {
   if (closeable != null) {
      if (cause == null) {
         closeable.close()
      } else {
         try {
            closeable.close()
         } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
         }
      }
   }

}
