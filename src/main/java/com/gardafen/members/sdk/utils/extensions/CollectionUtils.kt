@file:JvmName("CollectionUtils")

package com.gardafen.members.sdk.utils.extensions

/**
 * Finds an instance of [T] inside a collection, or `null` if none of the elements are instances of type [T].
 */
inline fun <reified T> Collection<*>.findInstanceOrNull(): T? = firstOrNull { it is T } as? T

/**
 * Finds an instance of [clazz] inside a collection, or `null` if none of the elements are instances of [clazz].
 */
@Suppress("UNCHECKED_CAST")
fun <T> Collection<*>.findInstanceOrNull(clazz: Class<T>): T? =
    firstOrNull { clazz.isInstance(it) } as T?
