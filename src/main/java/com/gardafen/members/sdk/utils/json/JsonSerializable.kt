/*
 * Contract for turning an instance of T into a JSONObject.
 */
package com.gardafen.members.sdk.utils.json

import org.json.JSONObject

interface JsonSerializable<T> {

    fun toJson(instance: T): JSONObject
}
