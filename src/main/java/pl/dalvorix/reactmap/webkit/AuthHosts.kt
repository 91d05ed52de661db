package pl.dalvorix.reactmap.webkit

/** Hosts of the user panel and of the sign-in pages the map sends the user through; all stay in the WebView. */
object AuthHosts {
    @JvmField
    val panelHost: String? = "panel.mapsite.example"

    val list = listOfNotNull(panelHost, "auth.mapsite.example", "login.example")
}
