/*
 * Dialog definition persisted in the "dialogs" table, holding JSON data, a layout, an owning
 * screen and a list of fields. deepCopy builds an unsaved copy tied to a given screen. It copies
 * the JSON by reparsing it, and copies each field and the layout with back-links to the new
 * dialog.
 */
package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import org.json.JSONException
import org.json.JSONObject

@Table(name = "dialogs")
class TDDialog() : Model() {

    var data: JSONObject? = null

    @Column(name = "layout")
    var layout: Layout? = null

    @Column(name = "screen")
    var screen: Screen? = null

    var fields: MutableList<Field> = ArrayList()

    @Column(name = "duration")
    var duration: Long = 200

    @Column(name = "name")
    var name: String = ""

    @Column(name = "transition")
    var transition: String = "none"

    @Column(name = "data")
    var dbData: ByteArray = byteArrayOf()

    /**
     * Loads the Field rows stored with a "dialog" reference to this row; this query is separate
     * from the in-memory fields list.
     */
    fun dbFields() : List<Field> {
        return getMany(Field::class.java, "dialog")
    }

    fun deepCopy(screen: Screen?): TDDialog? {
        val d = TDDialog()
        if (data != null) {
            try {
                // Serialising and then parsing gives an independent JSONObject. If parsing fails,
                // the copy's data stays null.
                d.data = JSONObject(data!!.toString())
            } catch (ignored: JSONException) {
            }
        }

        d.name = name
        d.transition = transition
        d.duration = duration
        d.screen = screen

        for (f in fields) {
            // Each copied field receives the new dialog's field list as built so far. It is then
            // linked to the new dialog before being appended.
            val field = f.deepCopy(d.fields, null, null, null, null)
            field.dialog = d
            d.fields.add(field)
        }

        if (layout != null) {
            d.layout = layout!!.deepCopy(null, d)
        }

        return d
    }
}
