package pl.dalvorix.reactmap.webkit

/** Hosts of the user panel and of the sign-in pages the map sends the user through. */
object AuthHosts {
    @JvmField
    val panelHost: String? = "panel.mapsite.example"

    val list = listOf("auth.mapsite.example", "login.example")
}
