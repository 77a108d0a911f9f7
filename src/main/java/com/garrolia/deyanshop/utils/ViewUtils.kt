package com.garrolia.deyanshop.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

object ViewUtils {

    // Sets the view height to the given fraction of the screen height
    fun setViewHeightOnScreen(view: View, context: Context, height: Double) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metric = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metric)
        val params = view.layoutParams
        // Fraction times screen height, truncated: 0.3 on a 1920-pixel screen gives 576 pixels.
        params.height = (height * metric.heightPixels).toInt()
        // Reassigning the params requests a new layout.
        view.layoutParams = params
    }
}
