/*
 * Fills a detail screen's fields from the detail_data object inside the screen's screen_data, then
 * runs the base setup. Each field looks up the value stored under its own name. Labels get text,
 * plus a single link to that text when they have TDFieldOptionIsLink. Images get a source and the
 * available_now flag, and text fields get a title. Fields with no value are marked
 * TDFieldOptionIgnore, and fields with a value lose that option.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormTextLabelContainer
import com.gardafen.members.sdk.views.WebImageView
import org.json.JSONObject

open class DetailViewController : BaseViewController()
{

    companion object
    {
        const val NAME = "DetailViewController"
        private const val DETAIL_DATA_KEY = "detail_data"
        private const val AVAILABLE_NOW_KEY = "available_now"
    }



    override fun setupScreenWithData(screen: Screen)
    {
        val screenData = screen.data["screen_data"]

        if (screenData is JSONObject)
        {
            val detailData = screenData.optJSONObject(DETAIL_DATA_KEY)
            if (detailData != null)
            {
                for (field in screen.fields)
                {
                    val params = field.params
                    // optString gives an empty string for a missing key, so an absent entry is
                    // treated like a blank one.
                    val fieldData = detailData.optString(field.name)

                    if (!fieldData.isBlank())
                    {
                        when (field.type)
                        {
                            FormTextLabelContainer.TYPE ->
                            {
                                field.text = fieldData
                                if (params.contains("TDFieldOptionIsLink"))
                                {
                                    val links = field.links
                                    links.clear()
                                    // Any existing links are replaced by one link whose text and
                                    // URL are both the raw value.
                                    links.add(Link().apply {
                                        string = fieldData
                                        url = fieldData
                                        this.field = field
                                    })
                                }
                            }
                            WebImageView.TYPE ->
                            {
                                field.image = fieldData
                                field.data[AVAILABLE_NOW_KEY] = detailData.optString(AVAILABLE_NOW_KEY)
                            }
                            "text" ->
                            {
                                field.title = fieldData
                            }
                        }
                        // Removing the option undoes an ignore left by an earlier setup; field
                        // types not matched above get only this step.
                        params.remove("TDFieldOptionIgnore")
                    }
                    else
                    {
                        params.add("TDFieldOptionIgnore")
                    }
                }
            }
        }
        // This runs last so the base setup receives the filled fields and updated options.
        super.setupScreenWithData(screen)
    }

}
