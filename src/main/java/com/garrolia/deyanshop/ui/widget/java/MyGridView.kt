/*
 * A GridView that, when its width is wrap_content, measures its width against a large AT_MOST
 * limit rather than the parent's spec.
 */
package com.garrolia.deyanshop.ui.widget.java

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

class MyGridView : GridView {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measureSpec: Int
        if (this.layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // MeasureSpec keeps its mode in the top two bits, so the largest size must be shifted
            // to fit in the remaining 30 bits.
            measureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        } else {
            measureSpec = widthMeasureSpec
        }
        super.onMeasure(measureSpec, heightMeasureSpec)
    }
}
