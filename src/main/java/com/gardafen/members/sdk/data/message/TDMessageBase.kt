package com.gardafen.members.sdk.data.message

import org.json.JSONObject

/*
 Base class for messages.

 It treats all messages as equal no matter of their type and compares them by id.

 Since `TDMessageBase` holds the whole raw data, subclasses can tailor their behavior to their needs.
 */
open class TDMessageBase(open val rawData: JSONObject) {
    var id: String = ""
    open var updatedAt: String? = null
    var viewed: Boolean = false

    /**
     * Only id counts, so unrelated messages still holding the initial id are equal. Other types
     * fall back to identity comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TDMessageBase) return super.equals(other)
        return this.id == other.id
    }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }
}
