package com.gardafen.members.sdk.nav

/**
 * The [ScreenTransitionDataKey] enum class defines the possible keys used to represent miscellaneous
 * data elements available in a [ScreenTransitionConfiguration] object.
 */
enum class ScreenTransitionDataKey {
    /**
     * Key to denote that the activity was interrupted from a WebkitController,
     * and thus we will come back to that screen
     */
    FROM_CONTROLLER
}
