/*
 * Builds the start destinations once when the object is first used: the map, then each quick-menu
 * entry whose action is a URL, then a panel entry if AuthHosts.panelHost is set. byId returns the
 * first entry for null or unknown ids.
 */
package pl.dalvorix.reactmap

import moe.pogo.reactmap.R
import pl.dalvorix.reactmap.quickmenu.QuickMenuAction
import pl.dalvorix.reactmap.quickmenu.QuickMenuRegistry
import pl.dalvorix.reactmap.webkit.AuthHosts

object StartServices {
    val entries: List<StartService> = buildList {
        add(StartService("map", R.string.quick_menu_map, R.drawable.ic_mdi_map, "https://maps.service.example"))
        QuickMenuRegistry.entries.forEach { entry ->
            val action = entry.action
            if (action is QuickMenuAction.Url) {
                add(StartService(entry.id, entry.titleRes, entry.iconRes, action.url))
            }
        }
        AuthHosts.panelHost?.let { host ->
            val panel = QuickMenuRegistry.byId["panel"]
            add(
                StartService("panel", panel?.titleRes ?: R.string.quick_menu_panel, panel?.iconRes ?: R.drawable.ic_mdi_dashboard, "https://$host")
            )
        }
    }

    /**
     * The map entry is added unconditionally, so first() has an element.
     */
    val default: StartService = entries.first()

    fun byId(id: String?): StartService = entries.firstOrNull { it.id == id } ?: default
}
