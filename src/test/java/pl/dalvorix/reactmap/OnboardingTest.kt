/*
 * Robolectric tests of onboarding. Without the onboarded flag, MainActivity finishes and starts
 * OnboardingActivity, and the Start button there sets the flag and opens MainActivity. Start is
 * disabled while notifications are off. The notification and location buttons request runtime
 * permissions step by step and end at system settings pages. Results are read from the shadow
 * app's next started activity and the activity's last permission request.
 */
package pl.dalvorix.reactmap

import android.Manifest
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import moe.pogo.reactmap.R

/** Job 2: onboarding until notifications are on and the user has started. */
class OnboardingTest : AppTest() {
    /**
     * setup() takes the activity through creation to a resumed state, so its buttons exist and can
     * be clicked.
     */
    private fun onboarding() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

    @Test
    fun freshInstallShowsOnboardingThenStartOpensTheMap() {
        val main = TestSupport.startMain().get()
        // A fresh install has no onboarded flag, so MainActivity finishes at once.
        assertTrue(main.isFinishing)
        assertEquals(ComponentName(App.app, OnboardingActivity::class.java), shadowOf(App.app).nextStartedActivity.component)

        val activity = onboarding()
        activity.findViewById<View>(R.id.btn_onboarding_start).performClick()
        assertTrue(App.app.pref.getBoolean("onboarded", false))
        assertEquals(ComponentName(App.app, MainActivity::class.java), shadowOf(App.app).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startIsGatedOnNotifications() {
        // Turning notifications off at the notification manager disables Start and shows its hint.
        shadowOf(App.app.nm).setNotificationsEnabled(false)
        val activity = onboarding()
        assertFalse(activity.findViewById<View>(R.id.btn_onboarding_start).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_onboarding_start_hint).visibility)

        // A stale Start asks for notifications instead, then settings once asked and refused.
        activity.findViewById<View>(R.id.btn_onboarding_start).performClick()
        // The flag stays unset, so a later launch still goes to onboarding.
        assertFalse(App.app.pref.getBoolean("onboarded", false))
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.findViewById<View>(R.id.btn_onboarding_notif).performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(App.app).nextStartedActivity.action)
    }

    @Test
    fun locationAsksForegroundThenBackground() {
        val activity = onboarding()
        val button = activity.findViewById<View>(R.id.btn_onboarding_loc)
        // The first click asks for fine and coarse together. With coarse granted, the second asks
        // for background. With TestSupport.grantLocation, the third opens the app details
        // settings.
        button.performClick()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(App.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        button.performClick()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        TestSupport.grantLocation()
        button.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(App.app).nextStartedActivity.action)
    }
}
