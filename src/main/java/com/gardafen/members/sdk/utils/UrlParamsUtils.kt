/*
 * Builds a multi-line pharmacy label: the store name, an address block made from the non-empty
 * parts, then a localized phone label and the number.
 */
@file:JvmName("UrlParamsUtils")

package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.utils.extensions.StringUtils

fun getPharmacyViewText(
    storeName: String? = null,
    addressLine1: String? = null,
    addressLine2: String? = null,
    city: String? = null,
    state: String? = null,
    zip: String? = null,
    formattedPhoneNumber: String? = null
): String {
    val addressBuilder = StringBuilder()
    if (!addressLine1.isNullOrEmpty()) {
        addressBuilder.append(addressLine1)
        addressBuilder.append("\n")
    }
    if (!addressLine2.isNullOrEmpty()) {
        addressBuilder.append(addressLine2)
        addressBuilder.append("\n")
    }
    if (!city.isNullOrEmpty()) {
        addressBuilder.append(city)
        addressBuilder.append(",")
    }
    if (!state.isNullOrEmpty()) {
        addressBuilder.append(" ")
        addressBuilder.append(state)
    }
    if (!zip.isNullOrEmpty()) {
        // A 9-character zip keeps its first five characters, e.g. 123456789 becomes 12345; other
        // lengths pass through unchanged.
        val fiveDigitZip = when (zip.length) {
            9 -> zip.substring(0, 5)
            else -> zip
        }
        addressBuilder.append(" ")
        addressBuilder.append(fiveDigitZip)
    }

    // Store name and phone number go in by string conversion, so a null shows as the text null,
    // and an empty address still leaves a blank line.
    val str = StringBuilder()
        .append("$storeName")
        .append("\n")
        .append(addressBuilder).append("\n")
        .append(StringUtils.localized("Phone"))
        .append(" ")
        .append(formattedPhoneNumber)
    return str.toString()
}
