/*
 * Groups small utilities: appending elements to a string, clamping Int and Long values to a range,
 * copying streams and readers, and storing encrypted strings in SharedPreferences. put encrypts
 * with AES/GCM under the key from secretKey, storing the Base64 ciphertext under key and the
 * cipher-chosen IV under ivKey. get reads both back with the same key and removes them if
 * decryption fails, so both calls must use the same pair of names.
 */
package pl.dalvorix.reactmap.util

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.StringWriter
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec


/**
 * The transform takes precedence. Otherwise CharSequence and null are appended directly (null
 * appends the text "null"), a Char is appended as a character rather than its code, and anything
 * else goes through toString.
 */
public fun StringBuilder.appendElement(element: Any?, transform: ((Any?) -> CharSequence)?) {
   if (transform != null) {
      append(transform.invoke(element))
   } else if (element == null || element is CharSequence) {
      append(element as CharSequence?)
   } else if (element is Char) {
      append(element)
   } else {
      append(element.toString())
   }
}

/**
 * Throws when the range is empty. For example, 10.coerceIn(0, 5) returns 5 and (-1).coerceIn(0, 5)
 * returns 0.
 */
public fun Long.coerceIn(minimumValue: Long, maximumValue: Long): Long {
   if (minimumValue > maximumValue) {
      throw IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue
         + " is less than minimum " + minimumValue + ".")
   } else if (this < minimumValue) {
      return minimumValue
   } else {
      return if (this > maximumValue) maximumValue else this
   }
}

public fun InputStream.copyTo(out: OutputStream) {
   // Copies in 8 KiB chunks until read returns -1. Neither stream is closed or flushed here.
   val buffer = ByteArray(8192)
   var read = read(buffer)
   while (read >= 0) {
      out.write(buffer, 0, read)
      read = read(buffer)
   }
}

public fun SharedPreferences.get(key: String, ivKey: String): String? {
   // A missing ciphertext or IV returns null and leaves the stored data untouched.
   val encrypted = getString(key, null) ?: return null
   val iv = getString(ivKey, null) ?: return null
   return try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The 128-bit tag length and the stored IV must match what put used; otherwise doFinal fails
      // authentication.
      cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
      String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), Charsets.UTF_8)
   } catch (e: Exception) {
      // Value can't be decrypted; discard it.
      edit().remove(key).remove(ivKey).apply()
      // Any failure, such as a regenerated key, wipes both entries, so later reads return null
      // instead of failing again.
      null
   }
}

public fun SharedPreferences.put(key: String, ivKey: String, value: String?) {
   // A null value clears both entries.
   if (value == null) {
      edit().remove(key).remove(ivKey).apply()
      return
   }
   val cipher = Cipher.getInstance("AES/GCM/NoPadding")
   // No IV is passed. Because randomized encryption is required, the cipher generates a fresh IV,
   // which is read back from cipher.iv and stored.
   cipher.init(Cipher.ENCRYPT_MODE, secretKey())
   val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
   val editor = edit()
   editor.putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP))
   editor.putString(ivKey, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
   editor.apply()
}

public fun Reader.readText(): String {
   val writer = StringWriter()
   val buffer = CharArray(8192)
   var read = read(buffer)
   // Reads the whole reader into memory. The reader is not closed.
   while (read >= 0) {
      writer.write(buffer, 0, read)
      read = read(buffer)
   }
   return writer.toString()
}

// AES key kept in the Android keystore, created on first use.
public fun secretKey(): SecretKey {
   val keyStore = KeyStore.getInstance("AndroidKeyStore")
   // load(null) must be called before the AndroidKeyStore can be queried.
   keyStore.load(null)
   val existing = keyStore.getKey("reactmap.cookie", null) as? SecretKey
   if (existing != null) {
      return existing
   }
   val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
   // The key is limited to GCM without padding, matching the transformation used by get and put.
   generator.init(
      KeyGenParameterSpec.Builder("reactmap.cookie", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
         .setBlockModes("GCM")
         .setEncryptionPaddings("NoPadding")
         .setRandomizedEncryptionRequired(true)
         .build()
   )
   return generator.generateKey()
}

/**
 * Int counterpart of Long.coerceIn, with the same empty-range check.
 */
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
   if (minimumValue > maximumValue) {
      throw IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue
         + " is less than minimum " + minimumValue + ".")
   } else if (this < minimumValue) {
      return minimumValue
   } else {
      return if (this > maximumValue) maximumValue else this
   }
}
