/*
 * Robolectric tests of ImagenActivity. For each name, the test server answers the image path with
 * a PNG read from stubs. The activity loads that image into iv_imagen, and tapping tv_guardar
 * writes it under the controlSoft folder of external storage once write permission is granted. The
 * tests check the permission request, the saved bytes, the dialog texts, and that a name
 * containing ../ or a second save leaves only the expected file.
 */
package com.solnelio.controlsoft

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.solnelio.controlsoft.Activities.ImagenActivity
import com.solnelio.controlsoft.Models.Denuncia

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImagenTest : ConServidor() {
    /**
     * A getter, so the path is built from the storage directory current at each use.
     */
    private val carpeta get() = File(Environment.getExternalStorageDirectory(), "controlSoft")

    private fun abrir(nombre: String): Activity {
        // Whatever the name, the same PNG bytes are served under /images/denuncias/<name>.
        servidor.respuestas["GET /images/denuncias/$nombre"] = File("stubs/imagenes/denuncia.png").readBytes()
        val denuncia = Denuncia("1").apply { vc_imagen = nombre; sn_imagen = 1 }
        val intent = Intent(app, ImagenActivity::class.java).putExtra("denuncia", Gson().toJson(denuncia))
        val activity = Robolectric.buildActivity(ImagenActivity::class.java, intent).setup().get()
        // The activity starts the load itself; abrir returns only once the image is shown.
        esperar { activity.findViewById<ImageView>(R.id.iv_imagen)!!.drawable != null }
        return activity
    }

    private fun guardar(activity: Activity) = activity.findViewById<TextView>(R.id.tv_guardar)!!.performClick()

    @Test
    fun muestraLaFotoYLaGuardaConPermiso() {
        val activity = abrir("foto.jpg")
        assertEquals(listOf("GET /images/denuncias/foto.jpg "), servidor.peticiones)

        guardar(activity)
        // Without the permission, saving asks for exactly this one permission and writes nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(app.getString(R.string.activar_storage) in textoDialogo())
        assertFalse(File(carpeta, "foto.jpg").exists())
        pulsar(dialogo()!!, "OK")

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        guardar(activity)
        val foto = File(carpeta, "foto.jpg").readBytes()
        // The saved file must begin with the JPEG start bytes FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), foto.take(2))
        assertTrue(app.getString(R.string.foto_guardada) in textoDialogo())
        pulsar(dialogo()!!, "OK")

        // a write that fails is told, not shown as saved
        File(carpeta, "ocupada.jpg/dentro").mkdirs()
        // A directory already sitting at ocupada.jpg makes the write fail.
        guardar(abrir("ocupada.jpg"))
        assertTrue(app.getString(R.string.foto_no_guardada) in textoDialogo())
    }

    @Test
    fun noEscribeFueraDeLaCarpetaYGuardarDosVecesDejaUnArchivo() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A name with ../ must not land in the storage root.
        guardar(abrir("../x.jpg"))
        assertFalse(File(Environment.getExternalStorageDirectory(), "x.jpg").exists())

        val activity = abrir("foto.jpg")
        guardar(activity)
        guardar(activity)
        // Saving twice overwrites the file instead of adding a second one.
        assertEquals(listOf("foto.jpg"), carpeta.list()!!.toList())
    }
}
