/*
 * Robolectric tests of app start and login. iniciar opens whatever activity the manifest's launch
 * intent names. With no network that activity goes to MantenimientoActivity; with no complete
 * stored session it goes to LoginActivity. With a stored user it loads both lists from the test
 * server and then opens ReportesActivity. The login tests fill the email and password fields and
 * check the validation dialogs and the server's text on failure. On success they check that the
 * user is kept both in GlobalValues and in the SnappyDB store under six keys.
 */
package com.solnelio.controlsoft

import android.app.Activity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText

import cc.cloudist.acplibrary.ACProgressFlower

import com.google.firebase.messaging.FirebaseMessaging
import com.snappydb.DBFactory
import com.solnelio.controlsoft.Activities.LoginActivity
import com.solnelio.controlsoft.Activities.MantenimientoActivity
import com.solnelio.controlsoft.Activities.ReportesActivity
import com.solnelio.controlsoft.Models.Usuario
import com.solnelio.controlsoft.Utils.GlobalValues

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InicioTest : ConServidor() {
    /**
     * Using the launch intent instead of a class name makes the test follow whatever the manifest
     * marks as the launcher.
     */
    private fun iniciar(): Activity {
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzador.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(clase, lanzador).setup().get()
    }

    @Test
    fun sinUsuarioGuardadoAbreLogin() {
        // The topics are emptied first, so the "general" check below counts only this start.
        FirebaseMessaging.getInstance().topics.clear()
        val main = iniciar()

        // Main finishes itself after starting the next screen.
        esperar { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, siguienteActividad())
        assertTrue("general" in FirebaseMessaging.getInstance().topics)

        // a stored session that lacks one of its fields is no session
        DBFactory.open(app).put("_idUsuario", "7")
        val otra = iniciar()
        esperar { otra.isFinishing }
        assertEquals(LoginActivity::class.java.name, siguienteActividad())
    }

    @Test
    fun conUsuarioGuardadoCargaListasYAbreReportes() {
        val db = DBFactory.open(app)
        // Having all six keys is what counts as a stored session.
        listOf("_idUsuario" to "7", "sn_activo" to "1", "dt_registro" to "2026", "vc_nombre" to "Ana",
            "vc_apellido" to "López", "vc_email" to "ana@control.mx").forEach { db.put(it.first, it.second) }
        servidor.respuestas["GET /app/api/denuncias/control/7"] =
            "[${denunciaJson("1", 1, "a.png", "19.4")},${denunciaJson("2", 2, "b.png").replace("/images/denuncias/", "")}]"
        // Alert 5 has a latitude and alert 6 has none, giving sn_gps values of 1 and 0.
        servidor.respuestas["GET /app/api/panico/control/7"] = "[${panicoJson("5", 1, "19.4")},${panicoJson("6", 3)}]"

        // the reports answer last: the reports screen still opens with both lists whole
        servidor.demoras["GET /app/api/denuncias/control/7"] = 300

        iniciar()

        // peek leaves the intent queued, so siguienteActividad can still read it.
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ReportesActivity::class.java.name, siguienteActividad())
        assertEquals(listOf(2, 2), listOf(GlobalValues.lstDenuncias.size, GlobalValues.lstPanicos.size))
        assertEquals("ana@control.mx", GlobalValues.usuario.vc_email)
        val (conTodo, sinUrl) = GlobalValues.lstDenuncias
        assertEquals(listOf(1, 1, 0, 0), listOf(conTodo.sn_imagen, conTodo.sn_gps, sinUrl.sn_imagen, sinUrl.sn_gps))
        assertEquals(listOf(1, 0), GlobalValues.lstPanicos.map { it.sn_gps })
    }

    @Test
    fun sinConexionAbreMantenimiento() {
        sinConexion()
        val main = iniciar()

        // Offline, main finishes during setup, without waiting on any thread.
        assertTrue(main.isFinishing)
        assertEquals(MantenimientoActivity::class.java.name, siguienteActividad())
        val mantenimiento = Robolectric.buildActivity(MantenimientoActivity::class.java).setup().get()
        assertTrue(app.getString(R.string.off_internet) in textos(mantenimiento))
    }

    private fun login(correo: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_correo)!!.setText(correo)
        login.findViewById<EditText>(R.id.et_password)!!.setText(password)
        return login
    }

    @Test
    fun validacionesMuestranSuMensajeYNoEnvianNada() {
        val casos = listOf(
            Triple("a", "secreto", R.string.correo_valido),
            Triple("ana@control.mx", "s", R.string.password_valido),
            Triple("ana@", "secreto", R.string.correo_valido),
            // length comes before format: a badly formed email with a short password is told of the password
            Triple("ana@", "s", R.string.password_valido)
        )
        for ((correo, password, mensaje) in casos) {
            login(correo, password).findViewById<Button>(R.id.btn_login)!!.performClick()
            // Each case shows its message in a dialog, which must be closed before the next case.
            assertTrue(app.getString(mensaje) in textoDialogo())
            pulsar(dialogo()!!, "OK")
        }
        // valid fields while offline: the note, and no spinner left over it
        sinConexion()
        login("ana@control.mx", "ana123").findViewById<Button>(R.id.btn_login)!!.performClick()
        assertTrue(app.getString(R.string.off_internet) in textoDialogo())
        assertTrue(ShadowDialog.getShownDialogs().none { it is ACProgressFlower && it.isShowing })
        // A short wait lets any request that was sent reach the server before the check.
        Thread.sleep(200)
        assertTrue(servidor.peticiones.isEmpty())
    }

    @Test
    fun credencialesIncorrectasMuestranElTextoDelServidor() {
        // An answer carrying only texto counts as a failed login: the text is shown and the login
        // screen stays open.
        servidor.respuestas["POST /app/api/login/control"] = """{"texto":"La contraseña es incorrecta."}"""
        val login = login("ana@control.mx", "mala")
        login.findViewById<Button>(R.id.btn_login)!!.performClick()

        esperar { dialogo() != null }
        assertTrue("La contraseña es incorrecta." in textoDialogo())
        assertFalse(login.isFinishing)
    }

    @Test
    fun loginCorrectoGuardaElUsuarioYMainLoLeeDeNuevo() {
        servidor.respuestas["POST /app/api/login/control"] = """{"texto":"Inicio de sesión correcto.","usuario":{"id":"7",
            "sn_activo":"1","dt_registro":"2026","detalle":{"vc_nombre":"Ana","vc_apellido":"López","vc_email":"ana@control.mx"}}}"""
        val login = login("ana@control.mx", "ana123")
        // The keyboard's send action on the password field logs in just as the button does.
        login.findViewById<EditText>(R.id.et_password)!!.onEditorAction(EditorInfo.IME_ACTION_SEND)

        esperar { login.isFinishing }
        val peticion = servidor.peticiones.single()
        // The email is form-encoded, with @ sent as %40.
        assertTrue("vc_email=ana%40control.mx" in peticion && "vc_password=ana123" in peticion)
        assertEquals(MainActivity::class.java.name, siguienteActividad())
        assertEquals("7", GlobalValues.usuario.id)
        val db = DBFactory.open(app)
        assertEquals(listOf("7", "1", "2026", "Ana", "López", "ana@control.mx"),
            listOf("_idUsuario", "sn_activo", "dt_registro", "vc_nombre", "vc_apellido", "vc_email").map { db.get(it) })

        // Clearing the user in memory shows that the next start reads it back from the store.
        GlobalValues.usuario = Usuario()
        servidor.respuestas["GET /app/api/denuncias/control/7"] = "[]"
        servidor.respuestas["GET /app/api/panico/control/7"] = "[]"
        iniciar()
        esperar { siguienteActividad() == ReportesActivity::class.java.name }
        assertEquals("López", GlobalValues.usuario.vc_apellido)
    }
}
