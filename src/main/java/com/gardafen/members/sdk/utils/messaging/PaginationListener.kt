package com.gardafen.members.sdk.utils.messaging

/**
 * Asked by a PaginationHelper to load the next page; data says which page to load.
 */
interface PaginationListener<out T> {
    fun onLoadMore(data: @UnsafeVariance T?)
}
