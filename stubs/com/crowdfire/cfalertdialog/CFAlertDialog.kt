// Stand-in for CFAlertDialog (com.crowdfire.cfalertdialog), which no registry here serves: a dialog with a
// title, a message and one button per addButton; a tap calls that button's listener. A button's background
// follows its action style, so its text stays readable whatever background colour is asked for.
package com.crowdfire.cfalertdialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

class CFAlertDialog(context: Context) : AppCompatDialog(context) {
    enum class CFAlertStyle { ALERT }
    enum class CFAlertActionStyle { POSITIVE, NEGATIVE }
    enum class CFAlertActionAlignment { JUSTIFIED }

    private class Accion(val text: String, val textColor: Int, val style: CFAlertActionStyle, val listener: DialogInterface.OnClickListener)

    class Builder(private val context: Context) {
        private var title = ""
        private var message = ""
        private val acciones = ArrayList<Accion>()

        fun setDialogStyle(style: CFAlertStyle) = this

        fun setTitle(title: String) = apply { this.title = title }

        fun setMessage(message: String) = apply { this.message = message }

        /**
         * The backgroundColor and alignment arguments are ignored in this stub: background comes
         * from style, dark blue for POSITIVE and grey otherwise, unlike CFAlertDialog, which
         * paints the button in the colour given.
         */
        fun addButton(text: String, textColor: Int, backgroundColor: Int, style: CFAlertActionStyle,
                      alignment: CFAlertActionAlignment, listener: DialogInterface.OnClickListener) = apply {
            acciones.add(Accion(text, textColor, style, listener))
        }

        fun show(): CFAlertDialog {
            val dialog = CFAlertDialog(context)
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(48, 48, 48, 48)
            val tvTitle = TextView(context)
            tvTitle.text = title
            tvTitle.textSize = 18f
            tvTitle.setTypeface(null, Typeface.BOLD)
            layout.addView(tvTitle)
            val tvMessage = TextView(context)
            tvMessage.text = message
            layout.addView(tvMessage)
            acciones.forEachIndexed { i, accion ->
                val button = Button(context)
                button.text = accion.text
                button.setTextColor(accion.textColor)
                button.setBackgroundColor(if (accion.style == CFAlertActionStyle.POSITIVE) Color.rgb(26, 61, 109) else Color.GRAY)
                button.setOnClickListener { accion.listener.onClick(dialog, i) }
                layout.addView(button)
            }
            dialog.setContentView(layout)
            dialog.show()
            return dialog
        }
    }
}
