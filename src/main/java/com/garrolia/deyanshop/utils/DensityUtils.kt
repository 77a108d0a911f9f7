package com.garrolia.deyanshop.utils

import android.content.Context

object DensityUtils {

    /**
     * dp to pixels, rounded: 35dp at density 3.0 gives 105.
     */
    fun dip2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }
}
