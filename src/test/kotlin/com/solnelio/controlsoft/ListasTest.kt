/*
 * Robolectric tests for the report and panic-alert list screens, each run against the canned HTTP
 * server inherited from ConServidor. Before each test, antes sets user "7" and stores two-row JSON
 * bodies under the exact request lines the screens should send. Each test then builds an activity
 * and waits for the rows, because loading is asynchronous. It drives the screen through a few
 * helpers: filas counts adapter items, refrescar fires the swipe listener directly, and tocarFila
 * clicks the first row. A response changed in `servidor.respuestas` is only seen by the next
 * request, so each test swaps bodies before triggering a refresh or resume.
 */
package com.solnelio.controlsoft

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.snappydb.DBFactory
import com.solnelio.controlsoft.Activities.AlertasActivity
import com.solnelio.controlsoft.Activities.AlertasDetalleActivity
import com.solnelio.controlsoft.Activities.LoginActivity
import com.solnelio.controlsoft.Activities.ReporteDetalleActivity
import com.solnelio.controlsoft.Activities.ReportesActivity
import com.solnelio.controlsoft.Models.Denuncia
import com.solnelio.controlsoft.Models.Panico
import com.solnelio.controlsoft.Models.Usuario
import com.solnelio.controlsoft.Utils.GlobalValues

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListasTest : ConServidor() {
    /**
     * Keys take the form "METHOD path"; the trailing 7 must match the user id set in antes.
     */
    private val reportes = "GET /app/api/denuncias/control/7"
    private val alertas = "GET /app/api/panico/control/7"

    @Before
    fun antes() {
        // The id "7" here matches the trailing 7 in both request keys; a different id would
        // request paths with no stored response.
        GlobalValues.usuario = Usuario("7")
        servidor.respuestas[reportes] = "[${denunciaJson("1", 1)},${denunciaJson("2", 2)}]"
        servidor.respuestas[alertas] = "[${panicoJson("5", 1)},${panicoJson("6", 3)}]"
    }

    /**
     * The two `!!` make a missing list or an unset adapter fail the test instead of counting zero
     * rows.
     */
    private fun filas(activity: Activity, lista: Int) = activity.findViewById<RecyclerView>(lista)!!.adapter!!.itemCount

    private fun refrescar(activity: Activity, srl: Int) {
        // Reflection reads SwipeRefreshLayout's private mListener so onRefresh runs without
        // simulating a pull gesture; it depends on that androidx field name.
        val campo = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        campo.isAccessible = true
        (campo.get(activity.findViewById(srl)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The holder for position 0 exists only once the list is laid out, so calling this before rows
     * appear throws.
     */
    private fun tocarFila(activity: Activity, lista: Int) =
        activity.findViewById<RecyclerView>(lista)!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

    @Test
    fun reportesMuestraFilasRefrescaYAbreDetalle() {
        val activity = Robolectric.buildActivity(ReportesActivity::class.java).setup().get()
        // This polls until the first load fills the list.
        esperar { filas(activity, R.id.rv_reportes) == 2 }
        assertTrue(textos(activity).containsAll(listOf("1", "Robo 1", "E1", "2026-12-01", "Robo 2")))
        // `single()` also fails if more than one permission was requested at once.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // Swapping to a one-row body before refreshing checks that rows are replaced, not
        // appended: the count goes from 2 to 1.
        servidor.respuestas[reportes] = "[${denunciaJson("3", 3)}]"
        refrescar(activity, R.id.srl_reportes)
        esperar { textos(activity).contains("Robo 3") }
        assertEquals(1, filas(activity, R.id.rv_reportes))

        tocarFila(activity, R.id.rv_reportes)
        // `nextStartedActivity` removes the intent it returns, so each call sees only later
        // starts.
        val detalle = shadowOf(app).nextStartedActivity
        assertEquals(ReporteDetalleActivity::class.java.name, detalle.component!!.className)
        // The "denuncia" extra carries the tapped item as Gson JSON; id "3" proves the refreshed
        // data is what is passed on.
        assertEquals("3", Gson().fromJson(detalle.getStringExtra("denuncia"), Denuncia::class.java).id)

        // Back is expected to start the home screen while the activity stays alive, rather than
        // finishing it.
        activity.onBackPressed()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun alertasMuestraFilasRefrescaYAbreDetalle() {
        val activity = Robolectric.buildActivity(AlertasActivity::class.java).setup().get()
        esperar { filas(activity, R.id.rv_alertas) == 2 }
        assertTrue(textos(activity).containsAll(listOf("5", "Asalto 5", "E1", "2026-12-01", "Asalto 6")))

        servidor.respuestas[alertas] = "[${panicoJson("8", 2)}]"
        refrescar(activity, R.id.srl_alertas)
        esperar { textos(activity).contains("Asalto 8") }
        assertEquals(1, filas(activity, R.id.rv_alertas))

        tocarFila(activity, R.id.rv_alertas)
        val detalle = shadowOf(app).nextStartedActivity
        assertEquals(AlertasDetalleActivity::class.java.name, detalle.component!!.className)
        // The alert detail uses the extra key "alerta", not "denuncia".
        assertEquals("8", Gson().fromJson(detalle.getStringExtra("alerta"), Panico::class.java).id)
    }

    @Test
    fun alVolverSoloRecargaConCambiosOListaVaciaYUnaRespuestaVaciaNoDejaFilas() {
        val controller = Robolectric.buildActivity(ReportesActivity::class.java).setup()
        esperar { filas(controller.get(), R.id.rv_reportes) == 2 }
        // With dataChange unset, a pause/resume must not reload; the sleep leaves time for any
        // stray request, and the count stays at the initial single load.
        controller.pause().resume()
        Thread.sleep(300)
        assertEquals(1, servidor.peticiones.size)

        servidor.respuestas[reportes] = "[]"
        // Setting this flag forces a reload on the next resume; the empty body then clears both
        // rows, and the flag is reset to false afterwards.
        GlobalValues.dataChange = true
        controller.pause().resume()
        esperar { servidor.peticiones.size == 2 }
        esperar { filas(controller.get(), R.id.rv_reportes) == 0 }
        assertFalse(GlobalValues.dataChange)
    }

    @Test
    fun sinConexionAlRefrescarMuestraLaNotaYConservaLasFilas() {
        val activity = Robolectric.buildActivity(AlertasActivity::class.java).setup().get()
        esperar { filas(activity, R.id.rv_alertas) == 2 }
        sinConexion()

        refrescar(activity, R.id.srl_alertas)
        // The refresh fails offline, so the dialog shows the off_internet text and the two rows
        // already loaded stay.
        assertTrue(app.getString(R.string.off_internet) in textoDialogo())
        assertEquals(2, filas(activity, R.id.rv_alertas))
    }

    @Test
    fun navegacionInferiorMarcaSuPantallaYAbreLaOtraLista() {
        val reportes = Robolectric.buildActivity(ReportesActivity::class.java).setup().get()
        val barra = reportes.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!
        assertEquals(R.id.nav_reportes, barra.selectedItemId)
        // Setting selectedItemId fires the bar's selection listener just as a tap would.
        barra.selectedItemId = R.id.nav_alertas
        assertEquals(AlertasActivity::class.java.name, siguienteActividad())
        // the list's own item opens nothing
        barra.selectedItemId = R.id.nav_reportes
        assertNull(siguienteActividad())

        val alertas = Robolectric.buildActivity(AlertasActivity::class.java).setup().get()
        val barraAlertas = alertas.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!
        assertEquals(R.id.nav_alertas, barraAlertas.selectedItemId)
        barraAlertas.selectedItemId = R.id.nav_reportes
        assertEquals(ReportesActivity::class.java.name, siguienteActividad())
    }

    @Test
    fun cerrarSesionVaciaElAlmacenYVuelveAlLogin() {
        // The key is put back on each pass because the previous pass's logout removed it.
        for (clase in listOf(ReportesActivity::class.java, AlertasActivity::class.java)) {
            DBFactory.open(app).put("_idUsuario", "7")
            val activity = Robolectric.buildActivity(clase).setup().get()
            activity.findViewById<TextView>(R.id.tv_perfil)!!.performClick()
            // "No" must close the dialog and leave the stored user in place.
            pulsar(dialogo()!!, "No")
            assertNull(dialogo())
            assertTrue(DBFactory.open(app).exists("_idUsuario"))

            activity.findViewById<TextView>(R.id.tv_perfil)!!.performClick()
            pulsar(dialogo()!!, "Cerrar sesión")
            assertFalse(DBFactory.open(app).exists("_idUsuario"))
            assertTrue(activity.isFinishing)
            assertEquals(MainActivity::class.java.name, siguienteActividad())
        }
        // With the stored user removed, MainActivity is expected to finish and open LoginActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperar { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, siguienteActividad())
    }
}
