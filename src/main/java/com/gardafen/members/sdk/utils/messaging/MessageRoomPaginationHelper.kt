/*
 * Drives reverse pagination for a message room. Its single ScrollListener is registered on the
 * scroll view at construction and fires once scrollY drops to 200 px or less. The loading spinner
 * is then prepended above the existing items. The page requested is lastPage, or else the stored
 * JSON's prev_page.
 */
package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.ViewGroup
import com.gardafen.members.sdk.views.ScreenScrollView

class MessageRoomPaginationHelper(
    scrollView: ScreenScrollView,
    paginationListener: PaginationListener<Int?>,
    itemsContainer: ViewGroup,
    context: Context
): PaginationHelper<Int?>(scrollView,
    MIN_REQUEST_OFFSET,
    PaginationOrientation.REVERSE,
    paginationListener,
    itemsContainer,
    context
) {

    // Last requested pagination page
    var lastPage:Int? = null
        set(value) {
            // Setting null ends pagination, and only resetPagination clears that flag again.
            if (value == null) isPaginationOver = true
            field = value
        }

    // Scroll change listener that checks current scroll position and detects whether pagination threshold is reached
    private val scrollChangeListener: PaginationHelper<Int?>.ScrollListener = ScrollListener()

    init {
        // This runs after scrollChangeListener is set because it is declared above. dispose later
        // removes this same instance.
        scrollView.viewTreeObserver.addOnScrollChangedListener(provideListener())
    }

    override fun provideListener(): PaginationHelper<Int?>.ScrollListener {
        return scrollChangeListener
    }

    /**
     * Returns current pagination page
     */
    @Suppress("RedundantNullableReturnType")
    override fun proceedPaginationPage(): Int? {
        return if (isPaginationOver) null else {
            lastPage ?: paginationJSON?.optInt("prev_page")
        }
    }

    companion object {
        const val MIN_REQUEST_OFFSET: Int = 200
        const val RECORD_ID_KEY: String = "record_id"
    }
}
