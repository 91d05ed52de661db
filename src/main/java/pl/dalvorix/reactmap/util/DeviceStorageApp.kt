package pl.dalvorix.reactmap.util

import android.content.Context
import android.content.ContextWrapper

/**
 * The app's context over device-protected storage, so preferences, logs and WorkManager are
 * reachable before the user unlocks. It is its own application context, so libraries that ask
 * for one stay on this storage.
 */
class DeviceStorageApp(context: Context) : ContextWrapper(context.createDeviceProtectedStorageContext()) {
    override fun getApplicationContext(): Context = this

    /** WorkManager refuses a device-protected context, yet its database is meant to live here. */
    override fun isDeviceProtectedStorage() = false
}
