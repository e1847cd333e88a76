// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: an ImageView,
// without the zoom gestures.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class PhotoView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)
