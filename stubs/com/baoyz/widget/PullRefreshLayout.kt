// Stand-in for PullRefreshLayout (com.baoyz.widget), which no registry here serves: androidx's
// SwipeRefreshLayout does the pulling, the listener and the refreshing state; its one spinner stands for
// every refresh style.
package com.baoyz.widget

import android.content.Context
import android.util.AttributeSet

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class PullRefreshLayout(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {
    fun setRefreshStyle(style: Int) {}
}
