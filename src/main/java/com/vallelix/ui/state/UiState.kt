/*
 * A marker type for screen states, plus the interface a screen uses to draw them.
 */
package com.vallelix.ui.state

/** A screen's state, as its view model hands it to the screen. */
interface UiState

/** A screen that renders the states of type T. */
interface UiStateRender<T> {
    fun onChanged(uiState: T?)
}
