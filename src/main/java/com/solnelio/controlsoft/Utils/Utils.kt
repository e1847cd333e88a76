/*
 * Top-level helpers that activities call directly; none of them keeps state of its own. Dialogs
 * are built with CFAlertDialog. Screen changes go through goToActivity with an explicit Intent.
 * Network images go through the Volley queue held by the BackendVolley application, so loadImage
 * needs a context whose application is that class.
 */
package com.solnelio.controlsoft.Utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.util.Log
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solnelio.controlsoft.Activities.AlertasActivity
import com.solnelio.controlsoft.Activities.ReportesActivity
import com.solnelio.controlsoft.R

fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when there is no network, and the comparison with true turns that
    // null into false.
    return connectivityManager.activeNetworkInfo?.isConnected == true
}

fun errorMessage(context: Context, message: String) {
    // The short form titles the dialog with the app's name.
    errorMessage(context, context.resources.getString(R.string.app_name), message)
}

fun errorMessage(context: Context, title: String, message: String) {
    CFAlertDialog.Builder(context)
        .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
        .setTitle(title)
        .setMessage(message)
        .addButton("OK", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
            dialog.dismiss()
        }
        .show()
}

/**
 * Builds an explicit Intent for T and lets the caller add extras through init before starting it.
 * The reified T is why the function has to be inline.
 */
inline fun <reified T : Activity> Activity.goToActivity(noinline init: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    intent.init()
    startActivity(intent)
}

fun colorStatusBar(activity: Activity) {
    activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark)
}

/**
 * Item 0 opens the reports, item 1 the alerts; index is the item shown checked. screen names the
 * calling list, whose own item opens nothing.
 */
fun bottomNavigationView(activity: Activity, screen: String, view: BottomNavigationView, index: Int) {
    // index must be a valid menu position, or getItem throws.
    view.menu.getItem(index).isChecked = true
    view.setOnItemSelectedListener { item ->
        when {
            item.itemId == R.id.nav_reportes && screen != "Reportes" -> activity.goToActivity<ReportesActivity>()
            item.itemId == R.id.nav_alertas && screen != "Alertas" -> activity.goToActivity<AlertasActivity>()
        }
        // Returning true keeps the tapped item shown as selected, even when the tap opened nothing
        // because it was the calling screen's own item.
        true
    }
}

fun loadImage(context: Context, url: String, imageView: ImageView) {
    val request = ImageRequest(url,
        Response.Listener { bitmap -> imageView.setImageBitmap(bitmap) },
        0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
        Response.ErrorListener { error -> Log.d("UtilsLog", "$url: $error") })
    (context.applicationContext as BackendVolley).requestQueue.add(request)
}
