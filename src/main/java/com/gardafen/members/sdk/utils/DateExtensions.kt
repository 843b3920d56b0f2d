package com.gardafen.members.sdk.utils

/** Receiver forms of the message date formatters in DateUtils.kt. */
fun String.formatDateForMessageInbox(): String = formatDateForMessageInbox(this)

fun String?.formatDateForMessageRoom(format: String? = null, attachPrefix: Boolean = true): String =
    formatDateForMessageRoom(this, format, attachPrefix)
