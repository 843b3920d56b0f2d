@file:JvmName("JSONUtils")

package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Conditional
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.ScreenParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Transforms iterable [JSONArray] to list of [JSONObject]s.
 *
 * @return A list of [JSONObject]s parsed from received [JSONArray].
 */
fun JSONArray.asJsonObjectList(): List<JSONObject> {
    val objects = mutableListOf<JSONObject>()

    for (index in 0 until length()) {
        // optJSONObject yields null for strings, numbers and JSON nulls, which are skipped. For
        // example, [{"a":1}, 5, {"b":2}] gives two objects.
        optJSONObject(index)?.let {
            objects.add(it)
        }
    }

    return objects
}

/**
 * Gets a value from a [JSONObject] safely.
 *
 * @param key Key string on dictionary pairs.
 * @return The value associated with key [key], or null if no such key present.
 */
inline fun <reified T> JSONObject.getValue(key: String): T? = opt(key) as? T

/**
 * Applies the given [action] to each element in the original array.
 */
@Throws(JSONException::class)
fun JSONArray.forEach(action: (JSONObject) -> Unit) {
    for (i in 0 until this.length()) {
        // getJSONObject throws on the first element that is not an object, after earlier elements
        // have already been passed to action.
        action(this.getJSONObject(i))
    }
}

/**
 * Convert to a List the non-null results of passing every item in the original collection into the given [action].
 */
fun <R : Any> JSONArray.mapNotNull(action: (Any?) -> R?): List<R> {
    val destination = mutableListOf<R>()
    for (i in 0 until this.length()) {
        // action receives each raw element, and null results are dropped, so the list can be
        // shorter than the array.
        action(this.opt(i))?.let {
            destination.add(it)
        }
    }
    return destination
}

/**
 * Tries to parse fields from received [JSONArray] argument.
 *
 * @param isFooter `true` if fields found would be used as footer elements; `false` otherwise.
 * @param screen Screen associated with fields parsed across array
 * @param conditional Conditional it should be used to parse all fields.
 * @return A list containing all fields parsed from received [JSONArray].
 */
fun JSONArray.parseFields(
    isFooter: Boolean,
    screen: Screen,
    conditional: Conditional? = null
) = mutableListOf<Field>()
    .also {
        // The parser fills the list passed in, and that same list is returned.
        ScreenParser.parseFields(it, this, isFooter, screen, conditional)
    }
