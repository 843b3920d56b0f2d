package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.views.ScreenScrollView
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner
import org.json.JSONObject

abstract class PaginationHelper<T>(

    private val scrollView: ScreenScrollView,

    //Needed to set offset (in pixels) from scroll terminal view to start loading next records
    private val minRequestOffset: Int,

    //Specifies the positioning of the new page relative to the existing one.
    private val scrollOrientation: PaginationOrientation = PaginationOrientation.DEFAULT,

    //Related listener to handle additional load
    private val paginationListener: PaginationListener<T>,

    //Container that is used to add "loading content" view
    private val itemsContainer: ViewGroup?,

    //Context that help to create views
    private val context: Context
) {

    //Specified whether pagination over and we should avoid any loading
    protected var isPaginationOver: Boolean = false

    //Returned JSON that has the pagination information
    var paginationJSON: JSONObject? = null

    // View that notifies a user a new page is loading
    private var paginationLoadingView: TDProgressSpinner? = null

    /**
     * Must return the same instance on every call, or dispose will not find the listener
     * registered in the subclass.
     */
    abstract fun provideListener(): ViewTreeObserver.OnScrollChangedListener
    abstract fun proceedPaginationPage(): T

    /**
     * Should be called when pagination load successes
     */
    fun onLoadSuccess(paginationJSON: JSONObject? = null) {
        // Replaces the stored JSON even when null is passed.
        this.paginationJSON = paginationJSON
        removeLoadingView()
    }

    /**
     * Should be called when pagination load failed
     */
    fun onLoadError() {
        removeLoadingView()
    }

    /**
     * Should be called when pagination helper object is no more needed to be used on the screen
     */
    fun dispose() {
        //Remove listener as soon as screen is destroyed to avoid callbacks about "old" view that is not used anymore
        scrollView.viewTreeObserver
            .removeOnScrollChangedListener(provideListener())
    }

    /**
     * Reset pagination
     * Expectations: pagination over will be set to false and current pagination JSON will be updated
     */
    fun resetPagination(json: JSONObject) {
        // Leaves any loading spinner in place; only the load callbacks or disablePagination remove
        // it.
        isPaginationOver = false
        paginationJSON = json
    }

    /**
     * Disable pagination to avoid further pagination process
     * Expectations: pagination over will be set to true and loading view (if any) will be hidden
     */
    fun disablePagination() {
        isPaginationOver = true
        removeLoadingView()
    }

    /**
     * Remove loading view if any
     */
    private fun removeLoadingView() {
        paginationLoadingView?.let {
            itemsContainer?.removeView(it)
            paginationLoadingView = null
        }
    }

    /**
     * Create loading view if needed, and add it to the items container
     */
    private fun createLoadingSpinner() {
        // Scroll events keep firing while a page loads, and this guard keeps it to a single
        // spinner.
        if (paginationLoadingView != null) return
        val loadingSpinner = TDProgressSpinner(context)
        val resources = context.resources
        val paddingHorizontal = resources.getDimensionPixelSize(R.dimen.gardafen_loading_spinner_size)
        val horizontalMargin = context.resources
            .getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        val layoutParams = LinearLayout.LayoutParams(paddingHorizontal, paddingHorizontal)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        layoutParams.setMargins(0, horizontalMargin, 0, horizontalMargin)
        loadingSpinner.layoutParams = layoutParams
        itemsContainer?.let { container ->
            // Append loading spinner if pagination created to add page to down in case user scrolling down, else
            // prepend the spinner
            val index = if (scrollOrientation == PaginationOrientation.DEFAULT) {
                // Inserts before the last child so that child stays at the bottom. With an empty
                // container this is -1, which addView treats as "add last".
                container.childCount - 1
            } else 0

            // In REVERSE mode the spinner goes at index 0, above the existing items, where older
            // pages appear.
            container.addView(loadingSpinner, index)
            paginationLoadingView = loadingSpinner
        }
    }

    /**
     * Scroll listener that is used by screen scroll view
     */
    inner class ScrollListener : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            // The last child of the scroll view is taken as the scrolling content.
            val scrollElement: View =  scrollView.getChildAt(scrollView.childCount - 1)
            val remaining = when (scrollOrientation) {
                PaginationOrientation.DEFAULT ->
                    (scrollElement.bottom - (scrollView.height + scrollView.scrollY))

                // In REVERSE mode the distance to the top is simply scrollY.
                PaginationOrientation.REVERSE -> scrollView.scrollY
            }
            //If threshold reached and pagination is not over, create loading spinner view
            if (!isPaginationOver && remaining <= minRequestOffset) {
                val page = proceedPaginationPage()
                // Checked again because proceedPaginationPage may end pagination, in which case no
                // spinner is shown and no load is requested.
                if (!isPaginationOver) {
                    createLoadingSpinner()
                    paginationListener.onLoadMore(page)
                }
            }
        }
    }

    /**
     * Enum that specifies scroll direction details for pagination
     */
    enum class PaginationOrientation {
        DEFAULT, REVERSE
    }

    companion object {
        const val PAGINATION_KEY: String = "pagination"
    }
}
