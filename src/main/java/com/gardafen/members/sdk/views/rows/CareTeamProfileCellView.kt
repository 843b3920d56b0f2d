/*
 * Builds a care-team provider row for a list: it inflates the profile row layout, shows either the
 * provider's profile image or text initials in the avatar slot, fills name, subtitle and gray
 * subtitle with their fonts and tints the trailing arrow gray. It then wires the click listener
 * through the list controller, runs the shared row finalizing step and records the row data as
 * both tag and rowData.
 */
package com.gardafen.members.sdk.views.rows

import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ListViewController
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.rows.ProviderTableRowData
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.views.TDTextView

class CareTeamProfileCellView : TableRow {

	constructor(context: MainActivity, providerTableRowData: ProviderTableRowData, listViewController: ListViewController, showMoreViewsContainer: LinearLayout?, counter: Int) : super(context) {
		rowView = RelativeLayout.inflate(context, R.layout.gardafen_row_list_view_care_team_profile, null)
		addView(rowView)

		// A null or blank profileImage takes the initials branch; exactly one of the image view
		// and the initials text stays visible, and the other is set GONE.
		if (providerTableRowData.profileImage != null && !providerTableRowData.profileImage!!.isBlank()) {
			ImageLoader.loadImage(context, providerTableRowData.profileImage, findViewById<ImageView>(R.id.avatarImageView), null, false, true)
			findViewById<TDTextView>(R.id.avatarTdTextView).visibility = View.GONE
		} else {
			findViewById<TDTextView>(R.id.avatarTdTextView).text = StringUtils.getInitials(providerTableRowData.nameLabel)
			TDFont.setFont(findViewById(R.id.avatarTdTextView), TDFonts.regularFont().withHeaderSize(context))
			findViewById<ImageView>(R.id.avatarImageView).visibility = View.GONE
		}

		findViewById<TDTextView>(R.id.titleTdTextView).text = providerTableRowData.nameLabel
		TDFont.setFont(findViewById(R.id.titleTdTextView), TDFonts.boldFont().withMediumBodySize(context))

		findViewById<TDTextView>(R.id.subtitleTdTextView).text = providerTableRowData.subLabel
		TDFont.setFont(findViewById(R.id.subtitleTdTextView), TDFonts.regularFont())

		findViewById<TDTextView>(R.id.graySubtitleTdTextView).text = providerTableRowData.graySubtitle
		TDFont.setFont(findViewById(R.id.graySubtitleTdTextView), TDFonts.regularFont())

		findViewById<ImageView>(R.id.carrotImageView).setColorFilter(ContextCompat.getColor(context, R.color.grayColor))

		// Set before handleViewFinalizingTasks, which receives this row data.
		providerTableRowData.hideBottomDivider = true
		setRowClickListener(listViewController, providerTableRowData, this)
		handleViewFinalizingTasks(listViewController, providerTableRowData, counter, showMoreViewsContainer)
		setTag(R.id.table_row_key, providerTableRowData)
		rowData = providerTableRowData

		// defaultFocusHighlightEnabled exists only from API 26, hence the version check; it turns
		// off the system focus highlight on this row.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			defaultFocusHighlightEnabled = false
		}
	}
}
