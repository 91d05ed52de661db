/*
 * Keeps an ongoing notification for a map fragment in step with the fragment's lifecycle. The
 * constructor observes the fragment, publishes itself in the static active field, and registers a
 * single-permission request. onStart calls refreshNotification, which on Android 13 and later asks
 * for the notification permission if it is missing and posts only after the permission is granted;
 * otherwise it posts at once through postNotification. onStop cancels the notification unless
 * background location or keep-alive is on, and onDestroy clears active and cancels the
 * notification in every case.
 */
package pl.dalvorix.reactmap.webkit;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.LinkedHashMap;

import moe.pogo.reactmap.R;

import pl.dalvorix.reactmap.App;
import pl.dalvorix.reactmap.MainActivity;
import pl.dalvorix.reactmap.QuickMenuActivity;
import pl.dalvorix.reactmap.follower.BackgroundLocationReceiver;
import pl.dalvorix.reactmap.follower.LastLocation;
import pl.dalvorix.reactmap.util.CreateDynamicDocument;

public final class SiteController implements DefaultLifecycleObserver {
    /**
     * Holds the most recently constructed controller. Only that same instance's onDestroy clears
     * it, so an older controller's destruction leaves a newer one in place.
     */
    public static volatile SiteController active;
    public final ReactMapFragment fragment;
    /**
     * The channel of the last post, or null before the first post. It is compared on each post to
     * detect a channel switch.
     */
    public String lastChannelId;
    /**
     * When null, the notification shows the loading string as its title.
     */
    public String title;
    public final ActivityResultLauncher<Object> requestPermission;
    /**
     * PendingIntents keyed by action string, reused across reposts for the life of this
     * controller.
     */
    public final LinkedHashMap<String, PendingIntent> pendingCache;

    public SiteController(ReactMapFragment reactMapFragment) {
        this.fragment = reactMapFragment;
        reactMapFragment.getLifecycle().addObserver(this);
        active = this;
        CreateDynamicDocument document = new CreateDynamicDocument(3);
        // Registration happens in the constructor because androidx rejects registrations made late
        // in the fragment lifecycle. Only a grant posts the notification; a denial leaves nothing
        // posted.
        this.requestPermission = reactMapFragment.registerForActivityResult(document, granted -> { if (Boolean.TRUE.equals(granted)) postNotification(); });
        this.pendingCache = new LinkedHashMap<>();
    }

    /**
     * requestCode is the PendingIntent request code; the cache key is intentAction alone.
     */
    public final Notification.Action action(Context context, int iconRes, String title, String intentAction, int requestCode) {
        Icon icon = Icon.createWithResource(context, iconRes);
        // On a cache hit, the requestCode and token given now are ignored, and the PendingIntent
        // built on first use is returned.
        PendingIntent pendingIntent = pendingCache.get(intentAction);
        if (pendingIntent == null) {
            Intent intent = new Intent(context, MainActivity.class).setAction(intentAction).setPackage(context.getPackageName());
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
            // current token is written in.
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent.putExtra("pl.dalvorix.reactmap.token", App.app.getIntentToken()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            pendingCache.put(intentAction, pendingIntent);
        }
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    @Override
    public final void onDestroy(LifecycleOwner lifecycleOwner) {
        if (active == this) {
            active = null;
        }
        // All methods here use notification id 1, so this removes the controller's only
        // notification.
        App.app.getNm().cancel(1);
    }

    @Override
    public final void onStart(LifecycleOwner lifecycleOwner) {
        refreshNotification();
    }

    @Override
    public final void onStop(LifecycleOwner lifecycleOwner) {
        // While background location is enabled, the notification stays after the fragment stops.
        if (BackgroundLocationReceiver.Companion.getEnabled()) {
            return;
        }
        if (!App.app.getPref().getBoolean("notification.keep_alive", false)) {
            App.app.getNm().cancel(1);
        }
    }

    public final void postNotification() {
        ReactMapFragment fragment = this.fragment;
        Context context = fragment.getContext();
        if (context == null) {
            context = App.app;
        }
        String channelId;
        // The status bar icon preference defaults to true, which selects the "control" channel;
        // false selects "control_silent".
        if (App.app.getPref().getBoolean("notification.status_bar_icon", true)) {
            channelId = "control";
        } else {
            channelId = "control_silent";
        }
        // Switching channels leaves the old notification behind, so drop it first.
        String lastChannelId = this.lastChannelId;
        if (lastChannelId != null && !lastChannelId.equals(channelId)) {
            App.app.getNm().cancel(1);
        }
        this.lastChannelId = channelId;
        NotificationManager nm = App.app.getNm();
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        CharSequence title = this.title;
        if (title == null) {
            title = context.getText(R.string.title_loading);
        }
        builder.setContentTitle(title);
        builder.setColor(context.getColor(R.color.main_blue));
        builder.setGroup(channelId);
        builder.setSmallIcon(R.drawable.ic_reactmap);
        // VISIBILITY_SECRET hides the notification on a secure lock screen.
        builder.setVisibility(Notification.VISIBILITY_SECRET);
        // After 3 or more recorded clicks the text is shortened; for example, with background
        // location off, a count of 3 shows no text at all.
        boolean shortText = App.app.getPref().getInt("notif.click_count", 0) >= 3;
        int textId;
        if (BackgroundLocationReceiver.Companion.getEnabled() && shortText) {
            textId = R.string.notification_site_controller_message_location_short;
        } else if (BackgroundLocationReceiver.Companion.getEnabled()) {
            textId = R.string.notification_site_controller_message_location;
        } else if (shortText) {
            textId = 0;
        } else {
            textId = R.string.notification_site_controller_message;
        }
        if (textId != 0) {
            builder.setContentText(context.getText(textId));
        }
        // The notification can't be swiped away while background location or keep-alive is on.
        builder.setOngoing(BackgroundLocationReceiver.Companion.getEnabled()
                || App.app.getPref().getBoolean("notification.keep_alive", false));
        if (BackgroundLocationReceiver.Companion.getEnabled()) {
            LastLocation persistedLastLocation = BackgroundLocationReceiver.Companion.getPersistedLastLocation();
            Location submittedLocation;
            Long time;
            // When a submitted location exists, a chronometer counts up from that location's
            // timestamp.
            if (persistedLastLocation != null && (submittedLocation = persistedLastLocation.submittedLocation) != null) {
                time = submittedLocation.getTime();
            } else {
                time = null;
            }
            if (time != null) {
                builder.setShowWhen(true);
                builder.setWhen(time);
                builder.setUsesChronometer(true);
            } else {
                // A when of 0 with showWhen unset means no time is displayed.
                builder.setWhen(0L);
            }
        } else {
            builder.setWhen(0L);
        }
        // Request code 0 keeps this tap intent apart from the action PendingIntents, which use
        // codes 1 to 3.
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
                new Intent(context, QuickMenuActivity.class).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The panel action appears only when a panel host is known, and its label names the view
        // the user is not currently on.
        if (AuthHosts.panelHost != null) {
            String panelLabel = fragment.isOnPanel ? context.getString(R.string.notification_action_map)
                    : context.getString(R.string.notification_action_panel);
            builder.addAction(action(context, R.drawable.ic_file_cloud, panelLabel, MainActivity.ACTION_TOGGLE_PANEL, 2));
        }
        // The weather action appears only on the map, never on the panel, and only if its
        // preference is on (default on).
        if (!fragment.isOnPanel && fragment.isOnMap()
                && App.app.getPref().getBoolean("accuweather.notification", true)) {
            String weatherLabel = context.getString(R.string.notification_action_weather);
            builder.addAction(action(context, R.drawable.ic_image_wb_sunny, weatherLabel,
                    MainActivity.ACTION_ACCUWEATHER, 1));
        }
        String configureLabel = context.getString(R.string.config_dialog_title);
        // The configure action is always added, so a notification has one to three actions.
        builder.addAction(action(context, R.drawable.ic_device_splitscreen, configureLabel, MainActivity.ACTION_CONFIGURE, 3));
        nm.notify(1, builder.build());
    }

    public final void refreshNotification() {
        Fragment fragment = this.fragment;
        Context context = fragment.getContext();
        if (context == null) {
            context = App.app;
        }
        // The permission check applies only on Android 13 and later; older versions post directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request is launched only while the fragment is at least STARTED. Otherwise
            // nothing is posted, and the next onStart tries again.
            if (fragment.getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
                requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
            // The method returns without posting in either case; the launcher callback posts once
            // the permission is granted.
            return;
        }
        postNotification();
    }
}
