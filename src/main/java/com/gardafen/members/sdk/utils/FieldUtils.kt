/*
 * Derives display and interaction flags for a Field from its params option strings, its action,
 * its click listener and its links, and adds a typed view lookup on controllers. The link flags
 * tighten in steps: isLinkable needs a title and any link. isRealLinkable and the fallback in
 * isFocusable also need a real link whose string appears in the title.
 */
@file:JvmName("FieldUtils")

package com.gardafen.members.sdk.utils

import android.view.View
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Link
import org.json.JSONObject

val Field.isHeading: Boolean
    get() = params?.contains("TDFieldOptionHeading") == true

val Field.isOptional: Boolean
    get() = params?.contains("TDFieldOptionIsOptional") == true

val Field.isActionable: Boolean
    get() = (action != null || clickActionListener != null)

val Field.isLinkable: Boolean
    get() {
        val links = this.links
        return (title != null && links != null && links.isNotEmpty())
    }

val Field.isRealLinkable: Boolean
    get() {
        val links = this.links
        return (title != null && links != null && links.isNotEmpty() && links.any { it.isRealLink && containsLinkInTitle(it) })
    }

val Field.isFullyLinkable: Boolean
    get() {
        val links = this.links
        // Exactly one link is allowed, and its string must equal the text ignoring case; a null
        // link string gives false.
        return (title != null && links != null && links.isNotEmpty() && links.size == 1 && links[0].string?.equals(
            this.text.toString(),
            ignoreCase = true
        ) ?: false)
    }

val Field.isHTML: Boolean
    get() = params?.contains("TDFieldOptionHTML") == true

val Field.isMarkdown: Boolean
    get() = params?.contains("TDFieldOptionMarkdown") == true

val Field.isOptionLink: Boolean
    get() = params?.contains("TDFieldOptionIsLink") == true

val Field.isDatePicker: Boolean
    get() = params?.contains("TDFieldOptionDatePicker") == true

val Field.isFocusable: Boolean
    get() {
        // Actionable fields are only focusable when their action has a type
        if (isActionable && !action?.type.isNullOrEmpty()) {
            return true
        }
        val links = this.links
        return (title != null && links != null && links.isNotEmpty() && links.any { it.isRealLink && containsLinkInTitle(it) })
    }

val Field.hasMoreThanOneLink: Boolean
    get() = links?.size ?: 0 > 1

val Field.fieldData: JSONObject?
    get() = data?.get("field_data") as? JSONObject

val Link.isRealLink: Boolean
    get() {
        // Only a link whose url equals this exact marker string is excluded.
        return url != "http://bold"
    }

fun Field.containsLinkInTitle(link: Link?): Boolean {
    // A null link or a link without a string returns false; otherwise this is a case-sensitive
    // substring test, which is false when the title is null.
    link?.string?.let {
        return title?.contains(it) == true
    }
    return false
}

/**
 * Returns null both when nothing is stored under the name and when the stored view is not a V.
 */
inline fun <reified V : View> BaseViewController.findFieldByName(name: String): V? = fields[name] as? V
