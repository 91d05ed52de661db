/*
 * Describes one quick-menu item: an id, string and drawable resource ids, the action it triggers
 * and an optional badge text, with equality and hashing over all five fields.
 */
package pl.dalvorix.reactmap.quickmenu

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class QuickMenuEntry(
    @JvmField val id: String,
    @StringRes val titleRes: Int,
    @DrawableRes val iconRes: Int,
    @JvmField val action: QuickMenuAction,
    val badge: String? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuickMenuEntry) return false
        if (id != other.id) return false
        if (titleRes != other.titleRes) return false
        if (iconRes != other.iconRes) return false
        // Uses QuickMenuAction's value equality, so two entries built with separate but equal
        // actions still compare equal.
        if (action != other.action) return false
        if (badge != other.badge) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + titleRes.hashCode()
        result = 31 * result + iconRes.hashCode()
        result = 31 * result + action.hashCode()
        // A null badge adds 0 to the hash, matching equals, where two null badges count as equal.
        result = 31 * result + (badge?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "QuickMenuEntry(id=$id, titleRes=$titleRes, iconRes=$iconRes, action=$action, badge=$badge)"
    }
}
