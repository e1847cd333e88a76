// Stand-in for ACProgressFlower (cc.cloudist.acplibrary), which no registry here serves: a plain progress
// dialog, a spinner in the theme colour on the fade colour. The spinner turns one way only.
package cc.cloudist.acplibrary

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.ProgressBar

object ACProgressConstant {
    const val DIRECT_CLOCKWISE = 0
}

class ACProgressFlower(context: Context, themeColor: Int, fadeColor: Int) : Dialog(context) {
    init {
        val progressBar = ProgressBar(context)
        progressBar.indeterminateTintList = ColorStateList.valueOf(themeColor)
        progressBar.setBackgroundColor(fadeColor)
        setContentView(progressBar)
    }

    class Builder(private val context: Context) {
        private var themeColor = Color.WHITE
        private var fadeColor = Color.DKGRAY

        fun direction(direction: Int) = this

        fun themeColor(color: Int) = apply { themeColor = color }

        fun fadeColor(color: Int) = apply { fadeColor = color }

        fun build() = ACProgressFlower(context, themeColor, fadeColor)
    }
}
