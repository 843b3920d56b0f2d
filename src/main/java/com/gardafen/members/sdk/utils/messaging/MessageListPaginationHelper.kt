/*
 * Message-list pagination that registers its scroll listener on the scroll view's tree observer at
 * construction, then builds the request parameters for the next page from the last pagination
 * response.
 */
package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.ViewGroup

import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.views.ScreenScrollView

import org.json.JSONException
import org.json.JSONObject

class MessageListPaginationHelper(
    scrollView: ScreenScrollView,
    paginationListener: PaginationListener<JSONObject>,
    itemsContainer: ViewGroup,
    context: Context
) : PaginationHelper<JSONObject>(
    scrollView,
    MIN_REQUEST_OFFSET,
    PaginationHelper.PaginationOrientation.DEFAULT,
    paginationListener,
    itemsContainer,
    context
) {
    companion object {
        const val MIN_REQUEST_OFFSET = 400
    }

    private val scrollChangeListener = ScrollListener()

    init {
        scrollView.viewTreeObserver.addOnScrollChangedListener(provideListener())
    }

    override fun provideListener(): ScrollListener = scrollChangeListener

    /**
     * Reads "page" and "total_pages" from paginationJSON and marks pagination over when they are
     * equal, yet still asks for page + 1. Missing keys read as 0, which also counts as over. For
     * example, page 2 of 5 gives {"page":3,"per_page":10}. With no paginationJSON, the result is
     * an empty object.
     */
    override fun proceedPaginationPage(): JSONObject {
        val params = JSONObject()
        paginationJSON?.let {
            val pageCount = it.optInt("total_pages")
            val currentPage = it.optInt("page")
            isPaginationOver = pageCount == currentPage
            val targetPage = currentPage + 1
            try {
                params.put("page", targetPage)
                params.put("per_page", 10)
            } catch (e: JSONException) {
                Logger.TDLogE(this, e.message)
            }
        }
        return params;
    }
}
