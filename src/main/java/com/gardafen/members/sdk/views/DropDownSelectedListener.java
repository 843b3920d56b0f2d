package com.gardafen.members.sdk.views;

/**
 * Told which drop-down row of a FormTextFieldContainer was picked.
 */
public interface DropDownSelectedListener {
    void onItemSelected(int position);
}
