/*
 * Rows are rebuilt from recentDataArray by turning each JSON item's cell_data object into a
 * provider row, and a click opens a fixed profile detail screen carrying the clicked item's raw
 * JSON. removeProfile drops a row by index and, once the table reloads, pops the current screen.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.rows.ProviderTableRowData
import com.gardafen.members.sdk.utils.extensions.asJsonObjectList
import com.gardafen.members.sdk.views.rows.TableRow

/**
 * This controller is used to handle clicks on list screen. It is responsible for updating TableRows based on recentDataArray
 * and handles interaction with its items.
 */
class CareTeamMembersListController : ListViewController() {

    companion object {
        const val NAME = "CareTeamMembersListController"
        private const val TITLE_KEY = "title"
        private const val SUBTITLE_KEY = "subtitle"
        private const val SCREEN_ACTION_TYPE = "screen"
        private const val SCREEN_ACTION_VALUE = "CareTeamProfileDetailScreen"
        private const val CELL_DATA_KEY = "cell_data"
        private const val GRAY_SUBTITLE_KEY = "gray_subtitle"
        private const val PROFILE_IMAGE_KEY = "profile_image"
    }

    override fun setDataRows() {
        // A null recentDataArray leaves the existing rows untouched; otherwise they are cleared
        // before rebuilding.
        val dataArray = recentDataArray ?: return
        tableRows.clear()
        val items = dataArray.asJsonObjectList()
        for (item in items) {
            // Items without cell_data are skipped, so for items A, B without cell_data and C, A
            // gets rowIndex 0 and C gets 1.
            val cellData = item.optJSONObject(CELL_DATA_KEY) ?: continue
            tableRows.add(ProviderTableRowData(
                cellData.optString(TITLE_KEY),
                cellData.optString(SUBTITLE_KEY),
                item, this
            ).apply {
                // tableRows.size is read before this row is added, so it equals the row's own
                // position.
                rowIndex = tableRows.size
                // optString returns an empty string for missing keys, so absent subtitles and
                // images become empty rather than null.
                graySubtitle = cellData.optString(GRAY_SUBTITLE_KEY)
                profileImage = cellData.optString(PROFILE_IMAGE_KEY)
            })
        }
    }

    override fun onListRowClicked(row: TableRow?) {
        super.onListRowClicked(row)

        val action = Action().apply {
            type = SCREEN_ACTION_TYPE
            value = SCREEN_ACTION_VALUE
            // A null row gives null data, but the action is still dispatched.
            data = row?.rowData?.rawData
        }

        handleAction(action, null)
    }

    override fun hasHeaderSeparator(): Boolean = false

    fun removeProfile(rowIndex: Int) {
        // rowIndex is a position in tableRows; the screen is popped only in the completion
        // callback of reloadTable.
        tableRows.removeAt(rowIndex)
        reloadTable {
            mainAct.navigationController.popScreen(true, false, screenData.name)
        }
    }


}
