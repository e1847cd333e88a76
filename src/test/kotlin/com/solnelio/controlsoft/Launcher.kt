package com.solnelio.controlsoft

import android.app.Activity
import android.content.Intent
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): does the host's part, as Android would, and no more. It starts stubs/server.js, starts
 * the activity that the manifest names MAIN/LAUNCHER and each activity the app asks for, runs the main looper
 * until the app settles, prints each screen it shows (the activity and its visible texts), and stops the
 * server. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun iniciar() {
        val servidor = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true).start()
        try {
            println(servidor.inputStream.bufferedReader().readLine())
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var pantalla: Activity? = null
            var quieto = System.currentTimeMillis()
            while (System.currentTimeMillis() - quieto < 3000) {
                if (intent != null) {
                    pantalla?.let { mostrar(it) }
                    pantalla = abrir(intent) ?: pantalla
                    quieto = System.currentTimeMillis()
                }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
                intent = shadowOf(app).nextStartedActivity
            }
            pantalla?.let { mostrar(it) }
        } finally {
            servidor.destroy()
        }
    }

    private fun abrir(intent: Intent): Activity? {
        val clase = intent.component?.className
        if (clase == null) {
            println("== Fuera de la app: $intent")
            return null
        }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(clase) as Class<Activity>, intent).setup().get()
    }

    private fun mostrar(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        textos(activity).forEach { println("   $it") }
    }
}
