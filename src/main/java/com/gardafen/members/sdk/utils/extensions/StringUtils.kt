package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.Logger
import java.util.Locale

/**
 * Retorna um string com as iniciais de cada palavra seguindo a ordem da string original.
 * Exemplos:
 *  "Joana Lima".getInitials()              ===> "JL"
 *  "Paula Costa de Melo".getInitials(3)    ===> "PCD"
 *  "Paula Costa de Melo".getInitials()     ===> "PC"
 */
fun String?.getInitials(size: Int = 2): String {
    if (this.isNullOrEmpty()) return ""
    // Splitting on single spaces leaves empty tokens for repeated spaces; the filter drops them so
    // first() never throws.
    return this.split(" ").filter { it.isNotEmpty() }.map { it.first() }.take(size).joinToString("").uppercase()
}

/**
 * Retorna um string localizado, baseado na key atual.
 */
fun String.localized(vararg params: Any): String? {
    return if (ApiInstance.activityHelper != null) {
        ApiInstance.activityHelper!!.getLocalizedString(
            this,
            *params
        )
    } else {
        Logger.TDLogE(
            this,
            "String [${this}] can't be localized as ApiInstance.activityHelper is null"
        )
        null
    }
}

/** Adapta o formato do [String]. */
fun String.normalizeDateFormat(): String {
    // If either key can't be localized, the original string is returned unchanged.
    val dateUnformatted = "MM/DD/YYYY".localized() ?: return this
    val dateFormat = "M M / D D / Y Y Y Y".localized() ?: return this
    return if (this.contains(dateUnformatted)) this.replace(dateUnformatted, dateFormat) else this
}

/** Verifica se um string não é nulo e não possui o texto "null" no conteudo. */
fun String?.hasNoNullText(): Boolean {
    // Case-insensitive substring check, so a word like "Nullable" also fails.
    return !this.isNullOrBlank() && !this.lowercase(Locale.getDefault()).contains("null")
}
