/*
 * Mutable holder for a bordered panel: border width, color and corner radius, a background color,
 * and a list of items, each with optional icon, title, subtitle and details. Every field is
 * nullable and defaults to null, so any part may be absent.
 */
package com.gardafen.members.sdk.data

data class BorderedPanelData(
    var borderWidth:Int? = null,
    var borderColor:String? = null,
    var cornerRadius:Int? = null,
    var color:String? = null,
    var items: List<BorderedPanelItemData>? = null
) {

    @Suppress("unused")
    private companion object {
        @Deprecated("")
        private const val ITEM_TYPE = "item"

        @Deprecated("")
        private const val DIVIDER_TYPE = "divider"
    }

    /**
     * Each constant's value is a string that BorderedPanelItemData.type may hold, but type is a
     * plain String, so nothing restricts it to these.
     */
    enum class BorderedPanelItemType(val value: String) {
        ITEM("item"),
        DIVIDER("divider");
    }
    /**
     * Item or divider, told apart only by the type string; the size, padding and text parts are
     * all optional.
     */
    data class BorderedPanelItemData(
        var type:String? = null,
        var width:Int? = null,
        var height:Int? = null,
        var padding:String? = null,
        var icon: Icon? = null,
        var title: Title? = null,
        var subtitle: Subtitle? = null,
        var details: Details? = null,
    ) {
        data class Icon(
            var name: String? = null,
            var color: String? = null,
            var width: String? = null,
        )

        data class Title(
            var text:String? = null,
            var params:String? = null
        )

        data class Subtitle(
            var text:String? = null,
            var params:String? = null,
            var textAlignment:String? = null,
            var textColor:String? = null,
            var relativeWidth:Double? = null,
        )

        /**
         * Like Subtitle, it has text, params, alignment and color, but it also carries a list of
         * Link entries.
         */
        data class Details(
            var text:String? = null,
            var params:String? = null,
            var textAlignment:String? = null,
            var textColor:String? = null,
            var links:List<Link>? = null,
        )
    }
}
