/*
 * Builds TDFont instances for named text roles from a few font families sized by dimension
 * resources. Six base factories create a new TDFont from an ApiInstance family constant and a
 * pixel size read through ApiInstance.getContext(), and each role method returns a base font or
 * resizes it with withHeaderSize, withSmallBodySize, withMediumBodySize or fontWithSize.
 * fontFromString lets configuration pick a role by string key. Because every call reads resources
 * from that context, ApiInstance must hold a context before any method here runs.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.TDFont;

public final class TDFonts {

	public static TDFont fieldTitleLabelFont() {
		return regularFont();
	}

	public static TDFont fieldBodyFont() {
		return regularFont();
	}

	public static TDFont fieldHeaderFont() {
		// Header size is applied on top of the regular family.
		return regularFont().withHeaderSize(ApiInstance.getContext());
	}

	public static TDFont roundTextFieldTitleFont() { return lightFont(); }

	public static TDFont callToActionButtonFont() {
		return mediumFont().withSmallBodySize(ApiInstance.getContext());
	}

	public static TDFont errorFont() {
		return mediumFont();
	}

	public static TDFont sliderOptionFont() {
		return regularFont().withSmallBodySize(ApiInstance.getContext());
	}

	public static TDFont tagLabelFont() {
		// Tag, PIN button, chat timestamp, dialog and date picker sizes come from their own
		// dimension resources passed to fontWithSize.
		return mediumFont().fontWithSize(ApiInstance.getContext(),R.dimen.tdfont_tag_size);
	}

	public static TDFont pinButtonFont() { return lightFont().fontWithSize(ApiInstance.getContext(),R.dimen.tdfont_pin_button_size); }

    public static TDFont listCellTitleFont() {
        return mediumFont().withMediumBodySize(ApiInstance.getContext());
    }

    public static TDFont listCellSubtitleFont() {
        return regularFont().withMediumBodySize(ApiInstance.getContext());
    }

	public static TDFont chatBubbleTimestampFont() {
		return regularFont().fontWithSize(ApiInstance.getContext(),R.dimen.tdfont_chat_bubble_timestamp);
	}

	public static TDFont formCellSubtitleFont() {
		return lightFont();
	}

	public static TDFont messageThreadNameFont() {
		return  regularFont();
	}

	public static TDFont messageThreadSubLabelFont() {
		return  regularFont().withSmallBodySize(ApiInstance.getContext());
	}
	public static TDFont messageThreadDateFont() {
		return  regularFont().withSmallBodySize(ApiInstance.getContext());
	}

	public static TDFont messageHeaderTitleFont() { return  mediumFont().withMediumBodySize(ApiInstance.getContext());	}

	public static TDFont messageTitleFont()   {
		return  regularFont();
	}

	public static TDFont messageSubtitleFont() {
		return  regularFont();
	}

	public static TDFont messageBodyFont() {
		// Delegates to fieldBodyFont, so changing the field body font also changes message bodies
		// and the base of the field_body_font_in_bold key.
		return fieldBodyFont();
	}

	public static TDFont initialsFont() {
		return boldFont();
	}

	/**
	 * The three dialog fonts are private and reachable from outside only through the dialog_* keys
	 * of fontFromString; the button font pairs the bold family with the dialog text size.
	 */
	private static TDFont dialogTitleFont() {
		return mediumFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_title_size);
	}

	private static TDFont dialogTextFont() {
		return regularFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_text_size);
	}

	private static TDFont dialogButtonFont() {
		return boldFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_text_size);
	}

	/**
	 * Each base factory allocates a new TDFont per call, with getDimensionPixelSize rounding the
	 * dimension to whole pixels; light, regular, medium and bold share tdfont_regular_body_size
	 * and differ only in family.
	 */
	public static TDFont lightFont() { return  new TDFont(ApiInstance.EFFRA_LIGHT, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size)); }

	/**
	 * The locked variants read tdfont_regular_body_size_locked instead of the regular body size.
	 */
	public static TDFont regularFontLocked() { return  new TDFont(ApiInstance.EFFRA_REGULAR, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size_locked));	}

	public static TDFont regularFont() { return  new TDFont(ApiInstance.EFFRA_REGULAR, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));	}

	public static TDFont mediumFont() { return  new TDFont(ApiInstance.EFFRA_MEDIUM, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));	}

	public static TDFont boldFont() { return  new TDFont(ApiInstance.EFFRA_BOLD, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));	}

	public static TDFont boldFontLocked() { return  new TDFont(ApiInstance.EFFRA_BOLD, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size_locked));	}

	public static TDFont datePickerFont() {
		return regularFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_date_picker_text_size);
	}

    public static TDFont fontFromString(String fontString) {
        // fontString must be non-null, since a switch on a null String throws
        // NullPointerException. Several keys compose a family with a size, such as
        // medium_font_medium_size giving mediumFont().withMediumBodySize.
        switch (fontString) {
			case "regular_font":
				return regularFont();
			case "regular_font_medium_size":
				return regularFont().withMediumBodySize(ApiInstance.getContext());
            case "medium_font":
                return mediumFont();
			case "medium_font_medium_size":
				return mediumFont().withMediumBodySize(ApiInstance.getContext());
			case "bold_font":
                return boldFont();
            case "light_font":
                return lightFont();
			case "light_font_medium_size":
				return lightFont().withMediumBodySize(ApiInstance.getContext());
            case "tag_label_font":
                return tagLabelFont();
            case "field_title_label_font":
                return fieldTitleLabelFont();
            case "field_body_font":
                return fieldBodyFont();
            case "field_body_font_in_bold":
                // The field body font switched to bold through inBold.
                return fieldBodyFont().inBold();
            case "field_header_font":
                return fieldHeaderFont();
            case "cell_to_action_button_font":
                return callToActionButtonFont();
            case "pin_button_font":
                return pinButtonFont();
			case "message_header_title_font":
				return messageHeaderTitleFont();
            case "message_title_font":
                return messageTitleFont();
            case "message_subtitle_font":
                return messageSubtitleFont();
            case "message_body_font":
                return messageBodyFont();
            case "list_cell_title_font":
                return listCellTitleFont();
			case "list_cell_subtitle_font":
				return listCellSubtitleFont();
			case "form_cell_subtitle_font":
				return formCellSubtitleFont();
			case "slider_option_font":
				return sliderOptionFont();
			case "message_thread_date_font":
				return messageThreadDateFont();
			case "message_thread_sublabel_font":
				return messageThreadSubLabelFont();
			case "initials_font":
				return initialsFont();
			case "error_font":
				return errorFont();
			case "dialog_text_font":
				return dialogTextFont();
			case "dialog_title_font":
				return dialogTitleFont();
			case "dialog_button_font":
				return dialogButtonFont();
			case "message_thread_name_font":
                return messageThreadNameFont();
        }

        // Any unrecognized key falls back to the plain regular font rather than failing.
        return regularFont();
	}
}
