/*
 * A frame whose picture is shown by target, an image view that fills it.
 */
package com.vallelix.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/** A frame for a user's or group's picture; the picture goes into target. */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Added in the constructor, so it is the first child and exists as soon as the view does.
     */
    val target = ImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
}
