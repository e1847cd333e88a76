package com.solnelio.controlsoft

import android.app.Activity

import com.google.firebase.messaging.FirebaseMessaging
import com.solnelio.controlsoft.Activities.LoginActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Before
    fun antes() = reiniciarEstado()

    @Test
    fun sinUsuarioGuardadoAbreLogin() {
        FirebaseMessaging.getInstance().topics.clear()
        val app = RuntimeEnvironment.getApplication()
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzador.component!!.className) as Class<Activity>
        val main = Robolectric.buildActivity(clase, lanzador).setup().get()

        esperar { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, siguienteActividad())
        assertTrue("general" in FirebaseMessaging.getInstance().topics)
    }
}
