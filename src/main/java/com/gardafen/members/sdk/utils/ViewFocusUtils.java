/*
 * Moves focus between form fields inside a screen's item container, treating children tagged with
 * R.id.container_key (and, in requestNextFocusableView, multiple-check and date-time cells) as
 * groups whose own children are searched first. Each public entry point starts from a
 * FormTextFieldContainer, searches its parent group past the field's index, then the screen
 * container past that group, and requestNextFocusableView finally falls back to the framework's
 * directional focusSearch. Form fields whose params contain "TDFieldOptionLocked" are never given
 * focus by the form-field checks. Forward moves stop on a field's dropdown before its text, and
 * backward moves first stop on the dropdown of the field being left.
 */
package com.gardafen.members.sdk.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public class ViewFocusUtils {
    /**
     * Finds the first focusable container (FormTextFieldContainer) in a parent container down from the passed field
     * and forces focus on the field inside the container.
     */
    public static void requestNextFormTextFieldContainer(
            @NonNull final ViewGroup screenItemsContainer,
            @NonNull final FormTextFieldContainer formTextFieldContainer
    ) {
        // The field's parent must be a ViewGroup; a tagged parent is a group to search inside
        // first.
        final ViewGroup containerWithNextFocus = (ViewGroup) formTextFieldContainer.getParent();
        final Object containerKey = containerWithNextFocus.getTag(R.id.container_key);
        if (containerKey != null) {
            final int indexOfLastFocusableViewInChildContainer = containerWithNextFocus.indexOfChild(formTextFieldContainer);
            // Index -1 (field not a direct child) makes the inner search return false immediately.
            final boolean hasFocusBeenChanged = findNextFocusFormTextFieldContainer(indexOfLastFocusableViewInChildContainer, containerWithNextFocus);
            if (hasFocusBeenChanged) {
                return;
            }
            // Nothing later in the group qualified, so resume in the screen container after the
            // group itself.
            final int indexOfContainerWithNextFocus = screenItemsContainer.indexOfChild(containerWithNextFocus);
            findNextFocusFormTextFieldContainer(indexOfContainerWithNextFocus, screenItemsContainer);
        } else {
            final int indexOfLastFocusableView = screenItemsContainer.indexOfChild(formTextFieldContainer);
            findNextFocusFormTextFieldContainer(indexOfLastFocusableView, screenItemsContainer);
        }
    }

    /**
     * Returns true once some view accepted focus; with forward=false earlier siblings are searched
     * instead of later ones.
     */
    public static boolean requestNextFocusableView(
            @NonNull final ViewGroup screenItemsContainer,
            @NonNull final FormTextFieldContainer formTextFieldContainer,
            final boolean forward
    ) {
        final ViewGroup containerWithNextFocus = (ViewGroup) formTextFieldContainer.getParent();
        final Object containerKey = containerWithNextFocus.getTag(R.id.container_key);
        final int childContainerIndex;
        // Multiple-check and date-time cells are searched like tagged groups even without the tag.
        if (containerKey != null
                || containerWithNextFocus instanceof FormCellWithCheckMultiple
                || containerWithNextFocus instanceof FormDateTimePickerContainer
        ) {
            // with the FormCellWithCheckMultiple cell it needs to iterate to its sub items first
            final int indexOfLastFocusableViewInChildContainer = containerWithNextFocus.indexOfChild(formTextFieldContainer);
            if (findAndRequestFocus(indexOfLastFocusableViewInChildContainer, containerWithNextFocus, forward)) {
                return true;
            }

            childContainerIndex = screenItemsContainer.indexOfChild(containerWithNextFocus);
        } else {
            childContainerIndex = screenItemsContainer.indexOfChild(formTextFieldContainer);
        }

        // Example: a field at screen index 3 of 6 searches indices 4 and 5 going forward; going
        // backward it tries index 3's dropdown, then 2, 1 and 0.
        if (findAndRequestFocus(childContainerIndex, screenItemsContainer, forward)) return true;
        // Neither container had a candidate, so the framework picks the next view by position.
        final View nextFocusView = focusSearch(formTextFieldContainer, forward);
        return nextFocusView != null && nextFocusView.requestFocus();
    }

    /**
     * Forward-only search that focuses the first unlocked FormTextFieldContainer after the given
     * index, looking inside tagged groups first; other view types are never focused here. Returns
     * false for index -1 or when nothing qualifies.
     */
    private static boolean findNextFocusFormTextFieldContainer(
            final int lastFocusableViewIndex,
            final ViewGroup container
    ) {
        if (lastFocusableViewIndex != -1 && lastFocusableViewIndex != container.getChildCount()) {
            for (int i = lastFocusableViewIndex + 1; i < container.getChildCount(); i++) {
                final View viewWithNextFocus = container.getChildAt(i);
                final Object viewKey = viewWithNextFocus.getTag(R.id.container_key);
                if (viewKey != null) {
                    // Tagged children are cast to ViewGroup, so only ViewGroups may carry the
                    // container_key tag here.
                    final ViewGroup parentView = (ViewGroup) viewWithNextFocus;
                    // with the FormCellWithCheckMultiple cell it needs to iterate to its sub items first
                    for (int k = 0; k < parentView.getChildCount(); k++) {
                        final View childView = parentView.getChildAt(k);
                        if (childView instanceof FormTextFieldContainer) {
                            final FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) childView;
                            if (!formTextFieldContainer.field.params.contains("TDFieldOptionLocked")) {
                                formTextFieldContainer.forceFocus();
                                return true;
                            }
                        }
                    }
                }
                if (viewWithNextFocus instanceof FormTextFieldContainer) {
                    final FormTextFieldContainer formTextFieldContainerItem = (FormTextFieldContainer) viewWithNextFocus;
                    if (!formTextFieldContainerItem.field.params.contains("TDFieldOptionLocked")) {
                        formTextFieldContainerItem.forceFocus();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * To be used if the targetView has no next focusable view inside a parent view (most relevant for
     * FormTextFieldContainer parents).
     */
    @Nullable
    private static View focusSearch(
            @NonNull final View targetView,
            boolean forward
    ) {
        // Tries right or left first, then down or up, so a neighbour in the same row wins over the
        // next row.
        int direction = forward ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
        View nextFocusView = targetView.focusSearch(direction);
        if (nextFocusView == null) {
            direction = forward ? View.FOCUS_DOWN : View.FOCUS_UP;
            nextFocusView = targetView.focusSearch(direction);
        }
        // Still nothing: retry from each ancestor in turn; recursion ends at the first parent that
        // is not a ViewGroup.
        if (nextFocusView == null) {
            final ViewParent parentView = targetView.getParent();
            if (parentView instanceof ViewGroup) {
                nextFocusView = focusSearch((View) parentView, forward);
            }
        }
        return nextFocusView;
    }

    private static boolean findAndRequestFocus(
            final int childContainerIndex,
            final ViewGroup container,
            final boolean forward
    ) {
        // Only one of the two searches runs, chosen by direction.
        return forward && findAndRequestFocusForward(childContainerIndex, container)
                || !forward && findAndRequestFocusBackward(childContainerIndex, container);
    }

    /**
     * Same walk as the locked-field search above, but each candidate goes through requestFocus, so
     * any focusable view can take focus, and after a tagged group's children the group itself is
     * tried.
     */
    private static boolean findAndRequestFocusForward(
            final int lastFocusableViewIndex,
            final ViewGroup container
    ) {
        if (lastFocusableViewIndex != -1 && lastFocusableViewIndex != container.getChildCount()) {
            for (int i = lastFocusableViewIndex + 1; i < container.getChildCount(); i++) {
                final View viewWithNextFocus = container.getChildAt(i);
                final Object viewKey = viewWithNextFocus.getTag(R.id.container_key);
                if (viewKey != null) {
                    final ViewGroup parentView = (ViewGroup) viewWithNextFocus;
                    // with the FormCellWithCheckMultiple cell it needs to iterate to its sub items first
                    for (int k = 0; k < parentView.getChildCount(); k++) {
                        if (requestFocus(parentView.getChildAt(k), true)) return true;
                    }
                }
                if (requestFocus(viewWithNextFocus, true)) return true;
            }
        }
        return false;
    }

    private static boolean findAndRequestFocusBackward(
            final int childContainerIndex,
            final ViewGroup container
    ) {
        // Index 0 has nothing before it and -1 means the start view isn't a child.
        if (childContainerIndex <= 0) return false;

        final View subViewWithFocusedDropdownFirst = container.getChildAt(childContainerIndex);
        // Going back from a field's text first moves to that field's own dropdown; FOCUS_UP is
        // passed as the direction hint.
        if (subViewWithFocusedDropdownFirst instanceof FormTextFieldContainer) {
            final View optionsDropdown = subViewWithFocusedDropdownFirst
                    .findViewById(R.id.gardafen_cell_multiple_relative_layout);
            if (optionsDropdown != null
                    && !optionsDropdown.isFocused()
                    && optionsDropdown.requestFocus(View.FOCUS_UP)
            ) {
                return true;
            }
        }

        // Walks from the nearest earlier sibling towards index 0; inside tagged groups the last
        // child is tried first so focus lands at the group's bottom.
        for (int i = childContainerIndex - 1; i >= 0; i--) {
            final View viewWithNextFocus = container.getChildAt(i);
            final Object viewKey = viewWithNextFocus.getTag(R.id.container_key);
            if (viewKey != null && viewWithNextFocus instanceof ViewGroup) {
                final ViewGroup parentView = (ViewGroup) viewWithNextFocus;
                // with the FormCellWithCheckMultiple cell it needs to iterate to its sub items first
                if (parentView.getChildCount() > 0) {
                    for (int k = parentView.getChildCount() - 1; k >= 0; k--) {
                        if (requestFocus(parentView.getChildAt(k), false)) {
                            return true;
                        }
                    }
                }
            }
            if (requestFocus(viewWithNextFocus, false)) return true;
        }

        return false;
    }

    /**
     * Unlocked form fields always end with true via forceFocus; locked fields and other views fall
     * back to the framework's requestFocus, whose result is returned.
     */
    private static boolean requestFocus(View v, boolean forward) {
        if (v instanceof FormTextFieldContainer) {
            final FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) v;
            if (!formTextFieldContainer.field.params.contains("TDFieldOptionLocked")) {
                // Only forward moves stop on the dropdown; if it is missing, already focused or
                // refuses focus, the text field is forced instead.
                if (forward) {
                    // with the dropdown first
                    final View optionsDropdown = formTextFieldContainer
                            .findViewById(R.id.gardafen_cell_multiple_relative_layout);
                    if (optionsDropdown != null
                            && !optionsDropdown.isFocused()
                            && optionsDropdown.requestFocus()
                    ) {
                        return true;
                    }
                }
                formTextFieldContainer.forceFocus();
                return true;
            }
        }
        return v.requestFocus(forward ? View.FOCUS_DOWN : View.FOCUS_UP);
    }
}
