/*
 * Models what a quick-menu item does as a closed set: launch an app with an optional fallback URL,
 * open a URL, fire a built-in intent action, or toggle location or floating mode. The three
 * classes with fields define value equality by hand, so instances with equal fields compare and
 * hash equal. The two toggles are singletons.
 */
package pl.dalvorix.reactmap.quickmenu

sealed class QuickMenuAction {
    class LaunchApp(val packageName: String, val fallbackUrl: String?) : QuickMenuAction() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LaunchApp) return false
            return packageName == other.packageName && fallbackUrl == other.fallbackUrl
        }

        override fun hashCode(): Int {
            var result = packageName.hashCode()
            // A null fallbackUrl adds 0, so LaunchApp("a", null) hashes to 31 times
            // "a".hashCode().
            result = 31 * result + (fallbackUrl?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "LaunchApp(packageName=$packageName, fallbackUrl=$fallbackUrl)"
        }
    }

    class Url(@JvmField val url: String) : QuickMenuAction() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Url) return false
            return url == other.url
        }

        override fun hashCode(): Int {
            return url.hashCode()
        }

        override fun toString(): String {
            return "Url(url=$url)"
        }
    }

    class Builtin(val intentAction: String) : QuickMenuAction() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Builtin) return false
            return intentAction == other.intentAction
        }

        override fun hashCode(): Int {
            return intentAction.hashCode()
        }

        override fun toString(): String {
            return "Builtin(intentAction=$intentAction)"
        }
    }

    /**
     * Each data object has a single instance, and data object gives it a readable toString.
     */
    data object ToggleLocation : QuickMenuAction()
    data object ToggleFloating : QuickMenuAction()
}
