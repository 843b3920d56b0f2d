package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field

/**
 * A view that shows a field and holds its value: the value is read when a request collects the
 * screen's fields, and set back when a screen or container is filled with data.
 */
interface FieldValueHandler {
    val field: Field
    fun getFieldValue(): Any?
    fun setFieldValue(value: Any?)
    fun getBottomMargin(): Int
    fun conditionalFieldAction()
    fun onConfigurationChanged()
}
