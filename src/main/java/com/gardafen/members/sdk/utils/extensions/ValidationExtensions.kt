package com.gardafen.members.sdk.utils.extensions

import android.util.Pair
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.Misc
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import org.json.JSONArray

/**
 * Executa uma validação exclusiva com base nos patterns específicos definidos para os fields e
 * retorna o status de validação junto com a mensagem de erro (caso a validação falhe).
 * returns Pair<Boolean, String?>:
 * first: status de validação (valido: `true` ou inválido: `false`).
 * second: mensagem de erro (se a mensagem retornar `null`, trata-se de uma validação genérica).
 */
fun Field.validateRegex(value: String?): Pair<Boolean, String?> {
    // se o valor atual for inválido:
    if (value.isNullOrEmpty()) return Pair(false, null)

    // se não existir nenhuma validação, retornar válido por padrão;
    val fieldValidations = Misc.fieldDataObject(this, "regex_validation")
    // A missing or non-array config means no rules, so any non-empty value passes.
    if (fieldValidations !is JSONArray) return Pair(true, null)

    // aplicar todos os patterns de validação informados pelo schema:
    fieldValidations.asJsonObjectList().forEach {
        // ignorar patterns inválidos:
        val strPattern = it.optString("pattern")
        // Empty patterns, and patterns that fail to compile, are skipped rather than counted as
        // failures.
        if (strPattern.isEmpty()) return@forEach
        var pattern: Pattern
        try {
            pattern = Pattern.compile(strPattern)
        } catch (e: PatternSyntaxException) {
            // Syntax error in the regular expression - ignore this pattern:
            return@forEach
        }

        // validar o valor com o pattern em questão (tipos desconhecidos são considerados inválidos):
        val validationType = it.optString("type")
        var error = false
        // With "find" the pattern must occur somewhere in the value; with "inverse_find" it must
        // not occur. Any other type fails.
        if (validationType == "find") {
            if (!pattern.matcher(value).find()) error = true
        } else if (validationType == "inverse_find") {
            if (pattern.matcher(value).find()) error = true
        } else {
            error = true
        }

        // se o valor atual estiver inválido:
        if (error) {
            // Stops at the first failing rule; optString gives an empty message when "error" is
            // absent.
            return Pair(false, it.optString("error"))
        }
    }

    // se chegou até aqui, está tudo válido:
    return Pair(true, null)
}
