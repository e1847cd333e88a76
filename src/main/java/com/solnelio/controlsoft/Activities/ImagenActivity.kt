/*
 * Shows one report's image full screen from the server and lets the user save it as a JPEG on
 * external storage. onCreate reads the report from the "denuncia" intent extra as JSON and builds
 * the image URL from it. The toolbar's save action turns the PhotoView's current drawable into a
 * bitmap, and guardarFoto saves it only when the write permission is already granted. saveImage
 * writes the file under the report's image name and reports the outcome as a Boolean, which
 * decides between the success dialog and the error message.
 */
package com.solnelio.controlsoft.Activities

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.ScaleGestureDetector
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.crowdfire.cfalertdialog.CFAlertDialog
import com.solnelio.controlsoft.Models.Denuncia
import com.solnelio.controlsoft.R
import com.solnelio.controlsoft.Utils.bottomNavigationView
import com.solnelio.controlsoft.Utils.colorStatusBar
import com.solnelio.controlsoft.Utils.errorMessage
import com.solnelio.controlsoft.Utils.loadImage
import com.solnelio.controlsoft.Utils.GlobalValues
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import kotlinx.android.synthetic.main.activity_imagen.*

import java.io.File
import java.io.FileOutputStream

class ImagenActivity : AppCompatActivity() {
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    private var mScaleFactor = 1.0f
    private val WRITE_REQUEST_CODE = 101
    private val TAG = "ImagenActivityLog"
    var gson: Gson = GsonBuilder().serializeNulls().create()
    lateinit var denuncia: Denuncia

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imagen)
        colorStatusBar(this)
        setToolbar()
        // The extra must hold the report as JSON. The path field is then overwritten with a fixed
        // folder, so the URL is always host + "/images/denuncias/" + vc_imagen, whatever path the
        // extra carried.
        denuncia = gson.fromJson(intent.getStringExtra("denuncia"), Denuncia::class.java)
        denuncia.vc_imagenUrl = "/images/denuncias/"
        val vc_imagenUrl =  GlobalValues.vc_host_url + denuncia.vc_imagenUrl + denuncia.vc_imagen
        val imagen = findViewById<PhotoView>(R.id.iv_imagen)
        loadImage(this@ImagenActivity, vc_imagenUrl, imagen)

    }

    private fun setToolbar() {
        // The progress dialog is built once here and shared by every tap on save, which shows and
        // hides it again each time.
        val dialog: ACProgressFlower = ACProgressFlower.Builder(this)
            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE)
            .fadeColor(Color.DKGRAY).build()
        tv_guardar.visibility = TextView.VISIBLE
        iv_arrow.visibility = ImageView.VISIBLE
        tv_perfil.visibility = TextView.VISIBLE
        tv_perfil.text = resources.getString(R.string.detalle)
        tv_titulo.text = resources.getString(R.string.imagen)

        tv_perfil.setOnClickListener {
            finish()
        }

        tv_guardar.setOnClickListener{
            val imagen = findViewById<PhotoView>(R.id.iv_imagen)
            // The bitmap is taken from what the PhotoView currently displays, not downloaded
            // again, so it is only as complete as the image loadImage has put there.
            val bitmap : Bitmap = imagen.drawable.toBitmap()
            guardarFoto(bitmap, dialog)
        }
    }

    private fun guardarFoto (image : Bitmap, dialog : ACProgressFlower){
        // Without the permission, the check starts the system request and returns false. This tap
        // then ends with the error message, and the save only happens on a later tap once the
        // permission has been granted.
        if(isExternalStorageWritable()) {
            dialog.show()
            // saveImage runs synchronously on the UI thread, so show and hide surround the whole
            // write and media scan.
            val guardada = saveImage(image)
            dialog.hide()
            if (!guardada) {
                errorMessage(this@ImagenActivity, resources.getString(R.string.foto_no_guardada))
                return
            }

            CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(resources.getString(R.string.listo))
                .setMessage(resources.getString(R.string.foto_guardada))
                .addButton(
                    "OK",
                    -1,
                    -1,
                    CFAlertDialog.CFAlertActionStyle.POSITIVE,
                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                ) { dialogInterface: DialogInterface, _ ->


                    dialogInterface.dismiss()
                }
                .show()

        }else{
            errorMessage(this@ImagenActivity, resources.getString(R.string.activar_storage_descripcion), resources.getString(R.string.activar_storage))

        }
    }

    /**
     * Returns true only after the JPEG is written and handed to the media scanner. It returns
     * false for a rejected name, a failed compress or any exception.
     */
    private fun saveImage(finalBitmap: Bitmap): Boolean {

        val root = Environment.getExternalStorageDirectory().toString()
        val myDir = File("$root/controlSoft")
        myDir.mkdirs()
        // The file name is the report's vc_imagen as received, so the same report always maps to
        // the same file.
        val fname = denuncia.vc_imagen
        val file = File(myDir, fname)
        // Rejects names that resolve outside the folder. For example, "a.jpg" becomes
        // root/controlSoft/a.jpg and passes, while "../a.jpg" resolves to root/a.jpg and is
        // refused.
        if (!file.canonicalPath.startsWith(myDir.canonicalPath + File.separator)) {
            Log.d(TAG, "Nombre de archivo no válido: $fname")
            return false
        }
        // An earlier copy of the same report is deleted first, so saving again replaces it.
        if (file.exists()) file.delete()
        try {
            FileOutputStream(file).use { out ->
                // Quality 100 is the top of the 0–100 JPEG scale. compress reports a failed write
                // by returning false.
                if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return false
                out.flush()
            }
        } catch (e: Exception) {
            Log.d(TAG,  e.message)
            e.printStackTrace()
            return false
        }

        // Scanning the new path lets gallery apps list the image without waiting for a full media
        // rescan.
        MediaScannerConnection.scanFile(
            this@ImagenActivity, arrayOf(file.path), null, null
        )
        return true

    }

    private fun isExternalStorageWritable(): Boolean {
        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission to record denied")
            makeRequest()
            return false
        }
        return true
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_REQUEST_CODE)

    }

    override fun onResume() {
        super.onResume()
        bottomNavigationView(this@ImagenActivity,"",  bottom_navigation_view, 0)
    }



}
