/*
 * Closed set of overlay states: none, settings, or an editor holding an id.
 */
package com.gartavan.secretary.ui

internal sealed interface Overlay {
    object None : Overlay
    object Settings : Overlay
    data class Editor(val id: Long) : Overlay
}
