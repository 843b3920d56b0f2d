package com.gardafen.members.sdk.nav

/**
 * Why the enclosing activity is shown. REFRESH_STACK, USER_SWIPE_REFRESH and BACKGROUND_DOWNLOAD
 * all refresh the whole stack, differing only in trigger.
 */
enum class ScreenActivityType {
    APP_INITIALIZATION, // The enclosing activity is (re)creating the Screen stack from beginning.
    REFRESH_STACK, // A push or pop activity is refreshing the state of the entire stack.
    USER_SWIPE_REFRESH, // The user swipe gesture is refreshing the state of the entire stack.
    BACKGROUND_DOWNLOAD, // A background activity is refreshing the state of the entire stack.
    POP_SCREEN, // The enclosing activity is a screen being popped.
    PUSH_SCREEN, // The enclosing activity is a screen being pushed.
    MODAL_DISMISSED, // The enclosing activity is a modal form being dismissed.
    MODAL_PRESENTED, // The enclosing activity is a modal form being presented.
    LAUNCH_VIDEO_ROOM, // The enclosing activity is a peer of the screen on the activity stack.
    BLOCKING_SCREEN, // The enclosing activity is a user-navigable screen that must be completed before continuing.
    SSL_ERROR, // The enclosing activity was started by a network-level SSL error that MUST be handled.
    AUTH_PROMPT, // The enclosing activity was started by a network-level Authentication error that MUST be handled.
    OTHER
}

/** The metadata handed to a controller's onStart: one entry, e.g. the controller a screen came from. */
fun transitionMetadata(key: ScreenTransitionDataKey, value: Any?): HashMap<ScreenTransitionDataKey, Any?> =
    hashMapOf(key to value)
