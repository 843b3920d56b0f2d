/*
 * Builds a list row for a file entry: it inflates the file row layout and sets the name label's
 * text and font. It then wires the row click, the trailing arrow via handleCarrot and the shared
 * finalizing step through the list controller. The row data is stored both as the view tag under
 * table_row_key and in rowData.
 */
package com.gardafen.members.sdk.views.rows

import android.annotation.SuppressLint
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ListViewController
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.TDTextView

@SuppressLint("ViewConstructor")
class FileCellView(context: MainActivity, tableRowData: TableRowData, listViewController: ListViewController, showMoreViewsContainer: LinearLayout?, counter: Int) : TableRow(context) {

	init {
		rowView = RelativeLayout.inflate(context, R.layout.gardafen_row_list_view_file, null)
		addView(rowView)

		var nameLabel = findViewById<TDTextView>(R.id.common_row_name_label)
		nameLabel.text = tableRowData.nameLabel
		TDFont.setFont(findViewById<TDTextView>(R.id.common_row_name_label), TDFonts.regularFont().withRegularBodySize(context))

		setRowClickListener(listViewController, tableRowData, this)
		handleCarrot(tableRowData)

		handleViewFinalizingTasks(listViewController, tableRowData, counter, showMoreViewsContainer)
		setTag(R.id.table_row_key, tableRowData)
		rowData = tableRowData
	}
}
