/*
 * Maps a screen's FabState onto the button. SINGLE shows its action's icon and reports taps with
 * that action; NONE reports nothing.
 */
package com.vallelix.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import com.google.android.material.floatingactionbutton.FloatingActionButton
import nl.vallelix.flexjet.R

enum class FabAction(@DrawableRes val icon: Int) { ADD(R.drawable.ic_add) }

sealed class FabState {
    object NONE : FabState()
    data class SINGLE(val action: FabAction) : FabState()
}

/** A floating action button that shows its state's action and reports taps on it. */
class FabView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FloatingActionButton(context, attrs) {
    private var state: FabState = FabState.NONE

    fun setState(state: FabState) {
        this.state = state
        // NONE sets no image, so the last icon stays drawn.
        if (state is FabState.SINGLE) setImageResource(state.action.icon)
    }

    fun setSelectionListener(listener: (FabAction) -> Unit) {
        // Replaces any earlier click listener. The state is read at tap time, so a later setState
        // changes what a tap reports.
        setOnClickListener { (state as? FabState.SINGLE)?.let { listener(it.action) } }
    }
}
