/*
 * onMeasure and onLayout walk the visible children with the same wrapping rule, so the rows that
 * are measured are the rows that get laid out. Both passes cast each child's params to
 * MarginLayoutParams, which the four layout-param overrides make sure every child carries.
 */
package com.garrolia.deyanshop.ui.widget.java

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children left to right and starts a new row when the next child would pass the right
 * edge. Child margins are honoured.
 */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit nothing ever wraps, and all children share one row.
        val maxWidth = if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        }
        var width = 0
        var height = 0
        var lineWidth = 0
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // Children are measured against the whole width with nothing marked as used, so a
            // child is limited to this view's inner width less its margins, not to what is left on
            // the current row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childHeight = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The lineWidth > 0 test keeps a child wider than maxWidth on a row of its own instead
            // of leaving an empty row before it. For example, with maxWidth 300 and children 120,
            // 120 and 120, the rows are 240 and 120.
            if (lineWidth > 0 && lineWidth + childWidth > maxWidth) {
                width = maxOf(width, lineWidth)
                height += lineHeight
                lineWidth = 0
                lineHeight = 0
            }
            lineWidth += childWidth
            lineHeight = maxOf(lineHeight, childHeight)
        }
        // The last row is never closed inside the loop, so it is counted here.
        width = maxOf(width, lineWidth)
        height += lineHeight
        setMeasuredDimension(
                View.resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
                View.resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val right = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            // This is the same rule as in onMeasure: x > paddingLeft means the row already holds a
            // child, and right is the inner right edge in this view's own coordinates.
            if (x > paddingLeft && x + childWidth > right) {
                x = paddingLeft
                y += lineHeight
                lineHeight = 0
            }
            val left = x + lp.leftMargin
            val top = y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += childWidth
            // Row height includes the vertical margins, matching what onMeasure added up.
            lineHeight = maxOf(lineHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    /**
     * When a child is added with params that fail this check, generateLayoutParams(p) converts
     * them, so the casts in both passes hold.
     */
    override fun checkLayoutParams(p: LayoutParams): Boolean = p is MarginLayoutParams
}
