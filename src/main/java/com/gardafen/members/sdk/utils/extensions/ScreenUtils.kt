package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc

/** Função auxiliar para acessar facilmente um value de um screen data. */
inline fun <reified T> Screen.getScreenDataValue(key: String): T =
    Misc.screenDataObject(this, key) as T

/** Verifica se qualquer um field possui uma regra condicional. */
fun Screen.hasFieldsWithConditionalRules() = fields.any { it.rules.isNotEmpty() }
