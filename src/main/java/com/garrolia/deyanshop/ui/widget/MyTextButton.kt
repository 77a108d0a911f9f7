/*
 * Text view whose integer custom attribute is read into telValue once, when it is constructed.
 */
package com.garrolia.deyanshop.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.TextView

import com.garrolia.deyanshop.ui.activity.R

class MyTextButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr) {
    public var telValue: Int = 0
    init {
        val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTextButton)
        // Reads styleable entry index 1, and gives 0 when the attribute is not set.
        telValue = ta.getInteger(1, 0)
        // Recycling returns the typed array to the pool once its value has been copied.
        ta.recycle()
    }
}
