/*
 * ActiveAndroid row in the "rules" table. Its equality and hash use only its five content
 * properties, not the row id, so a copy compares equal to its original. The questions list is not
 * a column itself; the separate dbQuestions property is the persisted "questions" column.
 */
package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "rules")
data class Rule(
    @Column(name = "type") var type: String? = null,
    @Column(name = "score") var score: Int? = null,
    @Column(name = "comparator") var comparator: String? = null,
    var questions: MutableList<String> = ArrayList<String>(),
    @Column(name = "field") var field: Field? = null
): Model() {

    @Column(name = "questions")
    lateinit var dbQuestions: String

    /**
     * Copies the questions into a new list, so edits to either rule's list do not reach the other.
     * The copy is attached to the given field instead of the current one.
     */
    fun deepCopy(field: Field): Rule {
        return Rule(type, score, comparator, ArrayList(questions), field)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Rule) return false

        if (type != other.type) return false
        if (score != other.score) return false
        if (comparator != other.comparator) return false
        if (questions != other.questions) return false
        if (field != other.field) return false

        return true
    }

    /**
     * Mirrors equals property by property, with nulls hashing to 0, so equal rules always get
     * equal hashes.
     */
    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (score?.hashCode() ?: 0)
        result = 31 * result + (comparator?.hashCode() ?: 0)
        result = 31 * result + questions.hashCode()
        result = 31 * result + (field?.hashCode() ?: 0)
        return result
    }
}
