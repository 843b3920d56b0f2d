package com.gardafen.members.sdk.utils.extensions

/**
 * Casts [this] to the type [T] expecting [this] to be not-null
 */
inline fun <reified T> Any.cast(): T = this as T

/**
 * Casts [this] to the type [T], returning null if [this] is not a [T]
 */
inline fun <reified T> Any.safeCast() : T? = this as? T
