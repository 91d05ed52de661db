/*
 * Builds, once at class initialisation, the fixed table of quick-menu entries and several derived
 * lookups. These are an id index in table order, the set of lower-cased hosts that URL actions
 * point to, and the default split of ids into visible and hidden sections. Everything is static,
 * and the adapter reads byId for every cell it binds.
 */
package pl.dalvorix.reactmap.quickmenu;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import moe.pogo.reactmap.R;

import pl.dalvorix.reactmap.MainActivity;

public abstract class QuickMenuRegistry {
    public static final LinkedHashMap<String, QuickMenuEntry> byId;
    public static final List<String> defaultHidden;
    public static final List<String> defaultVisible;
    public static final List<QuickMenuEntry> entries;
    public static final List<String> pushedDefaults;
    public static final Set<String> urlHosts;

    static {
        // Each entry takes an id, a title string, an icon, an action and badge text, where null
        // means no badge. This order sets the iteration order of both entries and byId.
        List<QuickMenuEntry> allEntries = CollectionsKt.listOf(new QuickMenuEntry("map", R.string.quick_menu_map, R.drawable.ic_mdi_map, new QuickMenuAction.Builtin(MainActivity.ACTION_SHOW_MAP), null), new QuickMenuEntry("diadem", R.string.quick_menu_diadem, R.drawable.ic_mdi_map_alert, new QuickMenuAction.Url("https://maps-beta.mapsite.example"), null), new QuickMenuEntry("panel", R.string.quick_menu_panel, R.drawable.ic_mdi_dashboard, new QuickMenuAction.Builtin(MainActivity.ACTION_SHOW_PANEL), null), new QuickMenuEntry("notifications", R.string.quick_menu_notifications, R.drawable.ic_mdi_notifications, new QuickMenuAction.Builtin(MainActivity.ACTION_SHOW_NOTIFICATIONS), null), new QuickMenuEntry("settings", R.string.quick_menu_settings, R.drawable.ic_mdi_settings, new QuickMenuAction.Builtin(MainActivity.ACTION_CONFIGURE), null), new QuickMenuEntry("stats", R.string.quick_menu_stats, R.drawable.ic_mdi_analytics, new QuickMenuAction.Url("https://stats.mapsite.example"), null), new QuickMenuEntry("docs", R.string.quick_menu_docs, R.drawable.ic_mdi_library_books, new QuickMenuAction.Url("https://mapsite.example"), null), new QuickMenuEntry("rank", R.string.quick_menu_rank, R.drawable.ic_mdi_leaderboard, new QuickMenuAction.Url("https://rank.mapsite.example"), null), new QuickMenuEntry("status", R.string.quick_menu_status, R.drawable.ic_mdi_traffic, new QuickMenuAction.Url("https://status.mapsite.example"), null), new QuickMenuEntry("location", R.string.quick_menu_location, R.drawable.ic_mdi_location_on, QuickMenuAction.ToggleLocation.INSTANCE, null), new QuickMenuEntry("discord", R.string.quick_menu_discord, R.drawable.ic_mdi_discord, new QuickMenuAction.LaunchApp("com.discord", "https://discord.com"), null), new QuickMenuEntry("raid1", R.string.quick_menu_raid1, R.drawable.ic_mdi_exercise, new QuickMenuAction.Url("https://raid1.mapsite.example"), "1"), new QuickMenuEntry("raid2", R.string.quick_menu_raid2, R.drawable.ic_mdi_exercise, new QuickMenuAction.Url("https://raid2.mapsite.example"), "2"), new QuickMenuEntry("raid3", R.string.quick_menu_raid3, R.drawable.ic_mdi_exercise, new QuickMenuAction.Url("https://raid3.mapsite.example"), "3"), new QuickMenuEntry("vivillon", R.string.quick_menu_vivillon, R.drawable.ic_mdi_pest_control, new QuickMenuAction.Url("https://vivillon.mapsite.example"), null), new QuickMenuEntry("pokemongo", R.string.quick_menu_pokemongo, R.drawable.ic_mdi_pokemon_go, new QuickMenuAction.LaunchApp("com.nianticlabs.pokemongo", null), null), new QuickMenuEntry("floating", R.string.quick_menu_floating, R.drawable.ic_mdi_picture_in_picture, QuickMenuAction.ToggleFloating.INSTANCE, null));
        entries = allEntries;
        // collectionSizeOrDefault gives the list's size here, which is 17. mapCapacity raises that
        // to allow for the map's load factor, so all 17 entries fit without a rehash, and the
        // floor of 16 only matters for tiny lists.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(allEntries, 10));
        LinkedHashMap<String, QuickMenuEntry> map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        Iterator<QuickMenuEntry> iterator = allEntries.iterator();
        while (iterator.hasNext()) {
            QuickMenuEntry entry = iterator.next();
            // A repeated id would overwrite the earlier entry's value. The ids here are all
            // distinct, so byId has 17 keys.
            map.put(entry.id, entry);
        }
        byId = map;
        // Lower-cased hosts of all URL entries
        ArrayList<String> hosts = new ArrayList<>();
        Iterator<QuickMenuEntry> entryIterator = allEntries.iterator();
        while (entryIterator.hasNext()) {
            QuickMenuAction action = entryIterator.next().action;
            // Only Url actions add a host. LaunchApp actions are skipped even when they carry a
            // fallback URL.
            QuickMenuAction.Url url = action instanceof QuickMenuAction.Url ? (QuickMenuAction.Url) action : null;
            String normalizedHost = null;
            if (url != null) {
                Uri uri = Uri.parse(url.url);
                if (uri != null) {
                    String host = uri.getHost();
                    // A URL without a host part, such as a relative one, adds nothing.
                    if (host != null) {
                        // A fixed locale keeps lower-casing independent of the device language,
                        // whose case rules could otherwise change letters such as 'I'.
                        normalizedHost = host.toLowerCase(Locale.ENGLISH);
                    }
                }
            }
            if (normalizedHost != null) {
                hosts.add(normalizedHost);
            }
        }
        // Converting to a set collapses entries that share a host into one element.
        urlHosts = CollectionsKt.toSet(hosts);
        // Together with defaultHidden, this names each of the 17 entry ids exactly once. 11 ids
        // are visible and 6 are hidden.
        defaultVisible = CollectionsKt.listOf("map", "diadem", "panel", "notifications", "settings", "stats", "docs", "rank", "status", "location", "discord");
        defaultHidden = CollectionsKt.listOf("raid1", "raid2", "raid3", "vivillon", "pokemongo", "floating");
        // Both of these ids also appear in defaultVisible.
        pushedDefaults = CollectionsKt.listOf("diadem", "notifications");
    }
}
