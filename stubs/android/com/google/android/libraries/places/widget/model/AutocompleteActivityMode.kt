// Stand-in for the Places SDK's AutocompleteActivityMode (com.google.android.libraries.places;
// only unusable 6.x versions are served). Only the mode the app uses.
package com.google.android.libraries.places.widget.model

/**
 * Lacks FULLSCREEN, the SDK's other mode.
 */
enum class AutocompleteActivityMode {
    /** The search shows as a window over the calling screen. */
    OVERLAY
}
