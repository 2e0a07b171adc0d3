package com.pelsanex.calconcalculator.util

import android.content.res.Resources

object Dimens {
    /** Converts dp to px with the system's density, as no Context is at hand. */
    fun dp(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
