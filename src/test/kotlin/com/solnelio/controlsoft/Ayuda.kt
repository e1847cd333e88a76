/*
 * Helpers shared by the Robolectric tests. Servidor is a real HTTP server on a free local port;
 * tests set its answers and delays and read the requests it received. ConServidor resets
 * GlobalValues and then starts a fresh Servidor before each test, and stops it afterwards. Because
 * a new Servidor repoints vc_host_url at its own port, every app request made during a test
 * reaches that server. The free functions drive the main looper, read the visible texts of screens
 * and dialogs, press dialog buttons by their label, and build JSON bodies for reports and alerts.
 */
package com.solnelio.controlsoft

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.crowdfire.cfalertdialog.CFAlertDialog
import com.solnelio.controlsoft.Models.Usuario
import com.solnelio.controlsoft.Utils.GlobalValues
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

import org.junit.After
import org.junit.Before

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's server, answered inside the test: "GET /path" -> body, after its delay in ms if any; each request is kept as "GET /path body". */
class Servidor {
    /**
     * Keyed by method and path. A ByteArray value is served as a PNG; any other value is served as
     * its toString() text, marked as JSON.
     */
    val respuestas = ConcurrentHashMap<String, Any>()
    val demoras = ConcurrentHashMap<String, Long>()
    val peticiones = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, so two servers never clash; the real port is read
     * back after start.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    init {
        server.createContext("/") { ex ->
            val clave = "${ex.requestMethod} ${ex.requestURI.path}"
            // The body is read before answering so the kept entry includes it. A GET with no body
            // ends in a space, for example "GET /images/denuncias/foto.jpg ".
            peticiones.add("$clave ${String(ex.requestBody.readBytes())}")
            demoras[clave]?.let { Thread.sleep(it) }
            val respuesta = respuestas[clave]
            if (respuesta == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                val bytes = if (respuesta is ByteArray) respuesta else respuesta.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", if (respuesta is ByteArray) "image/png" else "application/json; charset=utf-8")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            ex.close()
        }
        // The pooled executor lets a delayed answer sleep without holding up other requests.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        GlobalValues.vc_host_url = "http://localhost:${server.address.port}"
    }

    fun parar() = server.stop(0)
}

/** Each test starts with the app's shared state empty and its own server. */
abstract class ConServidor {
    val app = RuntimeEnvironment.getApplication()
    lateinit var servidor: Servidor

    @Before
    fun reiniciar() {
        GlobalValues.usuario = Usuario()
        GlobalValues.lstDenuncias.clear()
        GlobalValues.lstPanicos.clear()
        GlobalValues.dataChange = false
        servidor = Servidor()
    }

    @After
    fun parar() = servidor.parar()

    /**
     * With no active network, isNetworkAvailable returns false.
     */
    fun sinConexion() =
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
}

/** Runs the main looper until the condition holds (Volley and coroutines answer from other threads). */
fun esperar(condicion: () -> Boolean) {
    // After ten seconds the check fails the test instead of letting it hang.
    val fin = System.currentTimeMillis() + 10000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        check(System.currentTimeMillis() < fin) { "La condición no se cumplió a tiempo" }
        Thread.sleep(10)
    }
}

/**
 * Each call takes the next started intent off the queue; it returns null when none is left.
 */
fun siguienteActividad(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

fun textos(view: View): List<String> = when {
    // A hidden view contributes nothing, and neither do any of its children.
    view.visibility != View.VISIBLE -> emptyList()
    // An empty text falls back to the hint; a view with neither adds nothing.
    view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { textos(view.getChildAt(it)) }
    else -> emptyList()
}

fun textos(activity: Activity) = textos(activity.window.decorView)

/** The CFAlertDialog shown last, if it is still showing. */
fun dialogo(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it is CFAlertDialog && it.isShowing }

fun textoDialogo() = textos(dialogo()!!.window!!.decorView)

fun pulsar(dialog: Dialog, boton: String) {
    fun buscar(view: View): Button? = when {
        view is Button && view.text == boton -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { buscar(view.getChildAt(it)) }
        else -> null
    }
    // Throws if no button has exactly this label. Idling afterwards runs whatever the click posted
    // to the main thread.
    buscar(dialog.window!!.decorView)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The status number also goes into the label: 2 gives "E2". An empty imagen leaves the image URL
 * empty, and an empty latitud leaves the longitude empty too.
 */
fun denunciaJson(id: String, estatus: Int, imagen: String = "", latitud: String = "") =
    """{"id":"$id","id_estatus":$estatus,"vc_estatus":"E$estatus","vc_denuncia":"Robo $id","vc_nombre":"Carlos","vc_telefono":"555","vc_direccion":"Juárez 10","vc_descripcion":"Bicicleta","dt_fecha":"2026-12-0$estatus","vc_imagen":"$imagen","vc_imagenUrl":"${if (imagen == "") "" else "/images/denuncias/"}","nu_latitud":"$latitud","nu_longitud":"${if (latitud == "") "" else "-99.1"}"}"""

fun panicoJson(id: String, estatus: Int, latitud: String = "") =
    """{"id":"$id","id_estatus":$estatus,"vc_estatus":"E$estatus","vc_panico":"Asalto $id","vc_nombre":"Laura","vc_nombres":"Pedro","vc_correos":"pedro@correo.mx","dt_fecha":"2026-12-0$estatus","nu_latitud":"$latitud","nu_longitud":"${if (latitud == "") "" else "-99.1"}"}"""
