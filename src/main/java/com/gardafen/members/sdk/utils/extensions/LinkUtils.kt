package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Link

const val LINK_URL_BOLD = "http://bold"
const val LINK_URL_CALL = "http://gardafen/action/call"
const val LINK_URL_SCREEN = "http://gardafen/action/screen"

/** Retorna true se o [Link] for válido. */
fun Link.isValid(): Boolean {
    val url = this.url
    val string = this.string
    return !url.isNullOrBlank() && !string.isNullOrBlank()
}

/** Retorna true se o [Link] seja um texto em Bold. */
fun Link.isBold(): Boolean {
    val url = this.url
    val string = this.string
    if (url.isNullOrBlank() || string.isNullOrBlank()) {
        return false
    }

    // Exact match only, so a bold URL with anything appended is not treated as bold.
    return url == LINK_URL_BOLD
}

/** Retorna true se o [Link] for uma ação interna ao App. */
fun Link.isInternalAction(): Boolean {
    val url = this.url
    val string = this.string
    if (url.isNullOrBlank() || string.isNullOrBlank()) {
        return false
    }

    // Prefix match, so any path or query after an action URL still counts as internal.
    return url.startsWith(LINK_URL_CALL) || url.startsWith(LINK_URL_SCREEN)
}
