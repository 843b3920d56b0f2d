package com.gardafen.members.sdk.ui

/** How a [Size] is measured: fixed dp, percentage of the parent, the parent's size or the content's. */
enum class SizeType {
    DP, PERCENT, PARENT, CONTENT
}
