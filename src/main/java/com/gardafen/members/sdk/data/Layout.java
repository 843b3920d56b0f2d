/*
 * ActiveAndroid model for the look and placement of a field or dialog: font and text settings,
 * background and border, parent alignment, anchors to other elements, size, visibility and
 * spacing. Padding, width, height and the below-multiple list each have a string column next to an
 * in-memory parsed form. deepCopy produces an unsaved copy attached to a new owning field and
 * dialog.
 */
package com.gardafen.members.sdk.data;

import androidx.annotation.ColorRes;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.ui.AlignXParent;
import com.gardafen.members.sdk.ui.AlignYParent;
import com.gardafen.members.sdk.ui.AnchorXAlign;
import com.gardafen.members.sdk.ui.AnchorYAlign;
import com.gardafen.members.sdk.ui.BackgroundStyle;
import com.gardafen.members.sdk.ui.Font;
import com.gardafen.members.sdk.ui.Size;
import com.gardafen.members.sdk.ui.TextAlign;
import com.gardafen.members.sdk.views.Padding;

import java.util.List;

@Table(name = "layouts")
public final class Layout extends Model {

    @Column(name = "wireframe")
    public String wireframe;

    @Column(name = "font")
    public Font font;

    /**
     * The numeric settings are boxed, so each can be null, and deepCopy keeps a null as null.
     */
    @Column(name = "font_size")
    public Float fontSize;

    @Column(name = "font_size_max")
    public Float fontSizeMax;

    @Column(name = "text_align")
    public TextAlign textAlign;

    @Column(name = "background_color")
    public String backgroundColor;

    @Column(name = "background_style")
    public BackgroundStyle backgroundStyle;

    @Column(name = "corner_radius")
    public Float cornerRadius;

    @Column(name = "border_thickness")
    public Float borderThickness;

    @Column(name = "border_color")
    @ColorRes
    public Integer borderColor;

    @Column(name = "align_x_parent")
    public AlignXParent alignXParent;

    @Column(name = "align_y_parent")
    public AlignYParent alignYParent;

    /**
     * Each axis pairs a string anchor target with an alignment enum; the eight edge anchors below
     * are further string targets, one for each edge pairing.
     */
    @Column(name = "anchor_x_to")
    public String anchorXTo;

    @Column(name = "anchor_x_align")
    public AnchorXAlign anchorXAlign;

    @Column(name = "anchor_y_to")
    public String anchorYTo;

    @Column(name = "anchor_y_align")
    public AnchorYAlign anchorYAlign;

    @Column(name = "anchor_left_to_left")
    public String anchorLeftToLeft;

    @Column(name = "anchor_left_to_right")
    public String anchorLeftToRight;

    @Column(name = "anchor_right_to_right")
    public String anchorRightToRight;

    @Column(name = "anchor_right_to_left")
    public String anchorRightToLeft;

    @Column(name = "anchor_top_to_top")
    public String anchorTopToTop;

    @Column(name = "anchor_top_to_bottom")
    public String anchorTopToBottom;

    @Column(name = "anchor_bottom_to_bottom")
    public String anchorBottomToBottom;

    @Column(name = "anchor_bottom_to_top")
    public String anchorBottomToTop;

    /**
     * Only the parsed imagePadding is carried by deepCopy; the copy's dbImagePadding stays null,
     * and the same holds for dbWidth, dbHeight and dbBelowMultiple.
     */
    @Column(name = "image_padding")
    public String dbImagePadding;
    public Padding imagePadding;

    /**
     * Defaults to true when no value is assigned.
     */
    @Column(name = "visible")
    public boolean visible = true;

    @Column(name = "width")
    public String dbWidth;
    public Size width;

    @Column(name = "height")
    public String dbHeight;
    public Size height;

    @Column(name = "aspect_ratio")
    public Float aspectRatio;

    @Column(name = "below_multiple")
    public String dbBelowMultiple;
    public List<String> belowMultiple;

    @Column(name = "letter_spacing")
    public Float letterSpacing;

    @Column(name = "line_height")
    public Float lineHeight;

    @Column(name = "elevation")
    public Float elevation;


    // The Database relationships
    @Column(name = "field")
    public Field field;

    @Column(name = "dialog")
    public TDDialog dialog;


    public Layout() {
    }


    // ------------------------------------------------------------
    public Layout deepCopy(Field newField, TDDialog newDialog) {
        // Every value is assigned by reference. For enums, strings and boxed numbers that makes no
        // difference, but imagePadding, width, height and the belowMultiple list end up as the
        // same objects in both layouts, so changing one of them in place changes both.
        Layout layout = new Layout();
        layout.wireframe = this.wireframe;

        layout.font = this.font;
        layout.fontSize = this.fontSize;
        layout.fontSizeMax = this.fontSizeMax;
        layout.textAlign = this.textAlign;

        layout.backgroundColor = this.backgroundColor;
        layout.backgroundStyle = this.backgroundStyle;
        layout.cornerRadius = this.cornerRadius;
        layout.borderThickness = this.borderThickness;
        layout.borderColor = this.borderColor;

        layout.alignXParent = this.alignXParent;
        layout.alignYParent = this.alignYParent;

        layout.anchorXTo = this.anchorXTo;
        layout.anchorXAlign = this.anchorXAlign;
        layout.anchorYTo = this.anchorYTo;
        layout.anchorYAlign = this.anchorYAlign;

        layout.anchorLeftToLeft = this.anchorLeftToLeft;
        layout.anchorLeftToRight = this.anchorLeftToRight;
        layout.anchorRightToRight = this.anchorRightToRight;
        layout.anchorRightToLeft = this.anchorRightToLeft;
        layout.anchorTopToTop = this.anchorTopToTop;
        layout.anchorTopToBottom = this.anchorTopToBottom;
        layout.anchorBottomToBottom = this.anchorBottomToBottom;
        layout.anchorBottomToTop = this.anchorBottomToTop;

        layout.imagePadding = this.imagePadding;

        layout.visible = this.visible;

        layout.width = this.width;
        layout.height = this.height;
        layout.aspectRatio = this.aspectRatio;

        layout.belowMultiple = this.belowMultiple;

        layout.letterSpacing = this.letterSpacing;
        layout.lineHeight = this.lineHeight;
        layout.elevation = this.elevation;

        layout.field = newField;
        layout.dialog = newDialog;


        return layout;
    }
}
