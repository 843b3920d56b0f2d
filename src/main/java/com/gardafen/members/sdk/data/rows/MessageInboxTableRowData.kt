/*
 * Adapts a TDMessageV2 into a table row: the message title as title, its subtitle wrapped in a
 * SpannableStringBuilder, its raw JSON passed on, plus an optional tint color and row position.
 */
package com.gardafen.members.sdk.data.rows

import android.text.SpannableStringBuilder
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.message.TDMessageV2

data class MessageInboxTableRowData(
        val tdMessageV2: TDMessageV2,
        val tintColor: String?,
        val controller: BaseViewController?,
        val rowPosition: Int? = null
) : TableRowData(tdMessageV2.title, SpannableStringBuilder(tdMessageV2.subtitle), null, tdMessageV2.rawData, true, controller)
