/*
 * Robolectric tests of the report and alert detail screens. Each test opens a screen with its item
 * passed as Gson JSON in the intent, then checks the shown fields and the map and image intents.
 * It also checks the status change, which is POSTed to the test server. The user id set before
 * each test becomes part of every status URL, and the server's recorded requests show exactly what
 * was sent.
 */
package com.solnelio.controlsoft

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView

import com.google.gson.Gson
import com.solnelio.controlsoft.Activities.AlertasDetalleActivity
import com.solnelio.controlsoft.Activities.ImagenActivity
import com.solnelio.controlsoft.Activities.ReporteDetalleActivity
import com.solnelio.controlsoft.Models.Denuncia
import com.solnelio.controlsoft.Models.Panico
import com.solnelio.controlsoft.Models.Usuario
import com.solnelio.controlsoft.Utils.GlobalValues

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetalleTest : ConServidor() {
    /**
     * JUnit runs ConServidor's reiniciar first, so this id survives that method's reset of
     * usuario.
     */
    @Before
    fun antes() {
        GlobalValues.usuario = Usuario("7")
    }

    /**
     * conTodo adds an image name and coordinates and sets both flags; the screen shows these as
     * "Si" and as enabled buttons.
     */
    private fun denuncia(conTodo: Boolean) =
        Denuncia("1", 1, "Solicitado", "Robo", "Carlos", "555", "Juárez 10", "Bicicleta", "2026-12-01").apply {
            if (conTodo) {
                sn_imagen = 1
                sn_gps = 1
                vc_imagen = "a.png"
                nu_latitud = "19.4"
                nu_longitud = "-99.1"
            }
        }

    private fun panico(conGps: Boolean) = Panico("5", 2, "Tomado", "Asalto", "Laura", "Pedro", "pedro@correo.mx", "2026-12-04").apply {
        if (conGps) {
            sn_gps = 1
            nu_latitud = "19.4"
            nu_longitud = "-99.1"
        }
    }

    private fun abrir(item: Any): Activity {
        // A Denuncia goes under the extra "denuncia" to ReporteDetalleActivity; any other item
        // goes under "alerta" to AlertasDetalleActivity.
        val clase = if (item is Denuncia) ReporteDetalleActivity::class.java else AlertasDetalleActivity::class.java
        val intent = Intent(app, clase).putExtra(if (item is Denuncia) "denuncia" else "alerta", Gson().toJson(item))
        return Robolectric.buildActivity(clase, intent).setup().get()
    }

    private fun boton(activity: Activity, id: Int) = activity.findViewById<Button>(id)!!

    private fun estatus(activity: Activity) = activity.findViewById<TextView>(R.id.tv_estatus)!!.text.toString()

    @Test
    fun detalleDelReporteMuestraCamposMapaEImagen() {
        val activity = abrir(denuncia(true))
        assertTrue(textos(activity).containsAll(listOf("1", "Solicitado", "Robo", "Carlos", "555", "2026-12-01", "Juárez 10", "Bicicleta")))
        assertEquals(listOf("Si", "Si"), listOf(R.id.tv_imagenes, R.id.tv_gps).map { activity.findViewById<TextView>(it)!!.text.toString() })

        boton(activity, R.id.btn_mostrar_ubicacion).performClick()
        val mapa = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mapa.action)
        // The coordinates appear twice: once as the point and once in the query, followed by the
        // label in parentheses.
        assertEquals("geo:19.4,-99.1?q=19.4,-99.1(Denuncia)", mapa.dataString)

        boton(activity, R.id.btn_ver_imagen).performClick()
        val imagen = shadowOf(app).nextStartedActivity
        assertEquals(ImagenActivity::class.java.name, imagen.component!!.className)
        // The image screen receives the whole report back as JSON, and vc_imagen is read from it.
        assertEquals("a.png", Gson().fromJson(imagen.getStringExtra("denuncia"), Denuncia::class.java).vc_imagen)

        val sinNada = abrir(denuncia(false))
        assertEquals(listOf("No", "No"), listOf(R.id.tv_imagenes, R.id.tv_gps).map { sinNada.findViewById<TextView>(it)!!.text.toString() })
        // Without an image or coordinates, neither button is enabled.
        assertFalse(boton(sinNada, R.id.btn_ver_imagen).isEnabled || boton(sinNada, R.id.btn_mostrar_ubicacion).isEnabled)
    }

    @Test
    fun cambiarEstatusDelReporteRechazaElMismoYEnviaOtro() {
        // The status change goes to /denuncias/<item id>/control/<user id>, here report 1 changed
        // by user 7.
        servidor.respuestas["POST /app/api/denuncias/1/control/7"] = """{"texto":"Estatus actualizado."}"""
        val activity = abrir(denuncia(true))
        boton(activity, R.id.btn_cambiar_estatus).performClick()
        assertTrue(textoDialogo().containsAll(listOf("Solicitando", "Tomado", "Finalizado", "Cancelar")))
        // Picking the item's current status, 1, is refused with a note and sends nothing.
        pulsar(dialogo()!!, "Solicitando")
        assertTrue(app.getString(R.string.no_puedes_seleccionar) in textoDialogo())
        pulsar(dialogo()!!, "Ok")

        boton(activity, R.id.btn_cambiar_estatus).performClick()
        pulsar(dialogo()!!, "Tomado")
        esperar { estatus(activity) == "Tomado" }
        // Tomado is sent as nu_estatus=2. Volley form-encodes the params, with each one followed
        // by &.
        assertEquals(listOf("POST /app/api/denuncias/1/control/7 nu_estatus=2&"), servidor.peticiones)
        // A successful change sets dataChange.
        assertTrue(GlobalValues.dataChange)
    }

    @Test
    fun detalleDeLaAlertaMuestraCamposMapaYCambiaEstatus() {
        servidor.respuestas["POST /app/api/panicos/5/control/7"] = """{"texto":"Estatus actualizado."}"""
        val activity = abrir(panico(true))
        // Status 2 shows as Tomado, and with coordinates the GPS field reads Si.
        assertTrue(textos(activity).containsAll(listOf("5", "Tomado", "Asalto", "Laura", "2026-12-04", "Si", "pedro@correo.mx")))
        boton(activity, R.id.btn_mostrar_ubicacion).performClick()
        assertEquals("geo:19.4,-99.1?q=19.4,-99.1(Alerta)", shadowOf(app).nextStartedActivity.dataString)

        boton(activity, R.id.btn_cambiar_estatus).performClick()
        pulsar(dialogo()!!, "Finalizado")
        esperar { estatus(activity) == "Finalizado" }
        // Finalizado is sent as status 3.
        assertEquals(listOf("POST /app/api/panicos/5/control/7 nu_estatus=3&"), servidor.peticiones)
        assertTrue(GlobalValues.dataChange)

        // Without coordinates the map button stays disabled.
        assertFalse(boton(abrir(panico(false)), R.id.btn_mostrar_ubicacion).isEnabled)
    }

    @Test
    fun errorDelServidorYSinConexionDejanElEstatus() {
        // An answer carrying "error" instead of "texto" is shown in a dialog, and the status label
        // keeps its old value.
        servidor.respuestas["POST /app/api/denuncias/1/control/7"] = """{"error":"No existe la denuncia."}"""
        servidor.respuestas["POST /app/api/panicos/5/control/7"] = """{"error":"No existe la alerta."}"""
        for ((item, mensaje) in listOf(denuncia(true) to "No existe la denuncia.", panico(true) to "No existe la alerta.")) {
            val activity = abrir(item)
            val antes = estatus(activity)
            boton(activity, R.id.btn_cambiar_estatus).performClick()
            pulsar(dialogo()!!, "Finalizado")
            // The answer arrives on another thread, so the test waits until the dialog shows this
            // message.
            esperar { dialogo()?.let { mensaje in textos(it.window!!.decorView) } == true }
            pulsar(dialogo()!!, "OK")
            assertEquals(antes, estatus(activity))
            // A failed change leaves dataChange false.
            assertFalse(GlobalValues.dataChange)
        }

        // Earlier requests are cleared so the offline loop can show that nothing at all is sent.
        servidor.peticiones.clear()
        sinConexion()
        for (item in listOf(denuncia(true), panico(true))) {
            val activity = abrir(item)
            boton(activity, R.id.btn_cambiar_estatus).performClick()
            pulsar(dialogo()!!, "Finalizado")
            // Offline, the note appears at once, without waiting on the server.
            assertTrue(app.getString(R.string.off_internet) in textoDialogo())
            pulsar(dialogo()!!, "OK")
        }
        // Gives any stray request time to reach the server before checking that none came.
        Thread.sleep(200)
        assertTrue(servidor.peticiones.isEmpty())
    }
}
