/*
 * Immutable start destination: id, title and icon resources, and URL.
 */
package pl.dalvorix.reactmap

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class StartService(
    val id: String,
    @StringRes val titleRes: Int,
    @DrawableRes val iconRes: Int,
    val url: String
)
