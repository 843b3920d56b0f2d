/*
 * Decides whether a named form field passes its score rules, judged from answers held in other
 * fields. checkRules looks the field up in allFields. A field with no rules passes; otherwise only
 * its first rule is used. Every question that rule names must itself pass checkRules recursively.
 * calculateScore then sums scores read from the matching views in existingFields, and
 * checkQuestionsScore compares that sum with the rule's threshold.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Rule
import com.gardafen.members.sdk.views.FormSlider
import com.gardafen.members.sdk.views.FormTextFieldContainer

class FieldRulesManager(val allFields:List<Field>, private val existingFields:List<Field>) {

    fun checkRules(fieldName: String):Boolean {
        // An unknown field name fails the check.
        val field = Field.getFieldByName(allFields, fieldName) ?: return false
        if(field.rules.isNotEmpty()) {
            val rule = field.rules.first()
            if(rule.questions.all {
                    checkRules(it)
                }) {
                if(checkQuestionsScore(score = calculateScore(rule), rule = rule)) {
                    return true
                }
            }
        } else return true
        return false
    }

    private fun checkQuestionsScore(score:Int, rule:Rule):Boolean {
        val comparator = rule.comparator
        // A rule without a score fails. The sum is compared with it as EQ, GT or GTEQ; any other
        // comparator fails. For example, a sum of 5 against score 3 passes for GT and fails for
        // EQ.
        val leftOperand = rule.score?.toInt() ?: return false
        return when(comparator) {
            RuleScoresCompareType.EQUAL.value ->{
                score == leftOperand
            }
            RuleScoresCompareType.GREATER.value -> {
                score > leftOperand
            }
            RuleScoresCompareType.GREATER_OR_EQUAL.value -> {
                score >= leftOperand
            }
            else -> false
        }
    }

    private fun calculateScore(rule:Rule):Int {
        var score = 0
        // Only SUM rules add anything; other types score 0. Questions missing from existingFields
        // add 0. A dropdown adds the score of its selected option and a slider adds its own field
        // score, so an option scored 2 plus a slider at 3 gives 5.
        if(rule.type == RuleType.SUM.value) {
            rule.questions.forEach {
                val field = Field.getFieldByName(existingFields, it)
                score += when {
                    field == null -> 0
                    field.type == FormTextFieldContainer.TYPE -> {
                        field.options[(field.view as FormTextFieldContainer).dropDown.selectedItemPosition].score
                    }
                    field.type == FormSlider.TYPE -> {
                        (field.view as FormSlider).getFieldScore()
                    }
                    else -> {
                        0
                    }
                }
            }
        }
        return score
    }

    private enum class RuleType(val value:String) {
        SUM("SUM")
    }

    private enum class RuleScoresCompareType(val value:String) {
        EQUAL("EQ"),
        GREATER("GT"),
        GREATER_OR_EQUAL("GTEQ")
    }
}
