/*
 * Combines JSON serialization and deserialization of T into one interface.
 */
package com.gardafen.members.sdk.utils.json

interface JsonSerializableDeserializable<T> : JsonSerializable<T>, JsonDeserializable<T>
