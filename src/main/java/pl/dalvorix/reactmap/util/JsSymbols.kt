package pl.dalvorix.reactmap.util

import java.util.UUID

/** Names of the page globals the app installs, made up per process so a page cannot guess them. */
object JsSymbols {
    val hijackedMap = name()
    val postInterceptor = name()

    private fun name() = "_" + UUID.randomUUID().toString().replace("-", "")
}
