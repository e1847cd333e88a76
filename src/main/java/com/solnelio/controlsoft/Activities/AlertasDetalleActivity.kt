/*
 * Shows one panic alert, received as JSON in the "alerta" intent extra, lets the user move it to
 * another status on the server, and opens its coordinates in a map app. onCreate decodes the alert
 * into panico, which every later handler reads. Tapping the status button opens editarEstatus,
 * whose choices call cambiarEstatus with "1", "2" or "3". On a successful response, cambiarEstatus
 * updates the label, GlobalValues.dataChange and panico itself. The location button works only
 * when the alert reports GPS.
 */
package com.solnelio.controlsoft.Activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.crowdfire.cfalertdialog.CFAlertDialog
import com.solnelio.controlsoft.R
import com.solnelio.controlsoft.Models.Panico
import com.solnelio.controlsoft.Utils.APIController
import com.solnelio.controlsoft.Utils.GlobalValues
import com.solnelio.controlsoft.Utils.ServiceVolley
import com.solnelio.controlsoft.Utils.bottomNavigationView
import com.solnelio.controlsoft.Utils.colorStatusBar
import com.solnelio.controlsoft.Utils.errorMessage
import com.solnelio.controlsoft.Utils.isNetworkAvailable
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_alertas_detalle.*

import org.json.JSONObject

class AlertasDetalleActivity : AppCompatActivity() {

    /**
     * Used in this class only to decode the alert extra; serializeNulls changes output when
     * writing JSON, not reading it.
     */
    var gson: Gson = GsonBuilder().serializeNulls().create()
    /**
     * Assigned in onCreate before any listener is attached, so the click handlers can rely on it
     * being set.
     */
    lateinit var panico: Panico

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alertas_detalle)
        colorStatusBar(this)
        setToolbar()

        // Fills the labels with the decoded fields exactly as the sender serialized them; nothing
        // is reformatted here.
        panico = gson.fromJson(intent.getStringExtra("alerta"), Panico::class.java)
        tv_alerta.text = panico.id
        tv_estatus.text = panico.vc_estatus
        tv_tipo.text = panico.vc_panico
        tv_usuario.text = panico.vc_usuario
        tv_registro.text = panico.dt_fecha

        // Only the value 1 counts as having a location; any other value disables the map button.
        if (panico.sn_gps == 1){
            tv_gps.text = "Si"
            btn_mostrar_ubicacion.setOnClickListener {
                mostrarUbicacion()
            }
        } else{
            tv_gps.text = "No"
            btn_mostrar_ubicacion.isEnabled = false
            // An alpha of 128 out of 255 draws the disabled button at about half opacity.
            btn_mostrar_ubicacion.background.alpha = 128
        }
        tv_notificados.text = panico.vc_correos

        btn_cambiar_estatus.setOnClickListener {
            editarEstatus()
        }
    }

    /**
     * The back action is wired to the app-name text, tv_perfil, rather than to the arrow icon.
     */
    private fun setToolbar() {
        tv_guardar.visibility = View.GONE
        iv_arrow.visibility = View.VISIBLE
        tv_perfil.visibility = View.VISIBLE
        tv_perfil.text = resources.getString(R.string.app_name)
        tv_titulo.text = resources.getString(R.string.detalle)

        tv_perfil.setOnClickListener {
            finish()
        }

    }

    private fun editarEstatus() {
        // Each status button passes its code to cambiarEstatus and then dismisses the dialog.
        // Cancelar only dismisses, so no request is made.
        CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(resources.getString(R.string.cambiar_estatus))
                .setMessage(resources.getString(R.string.pregunta_cambiar_estatus))
                .addButton("Solicitando", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
                    cambiarEstatus("1")
                    dialog.dismiss() }
                .addButton("Tomado", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
                    cambiarEstatus("2")
                    dialog.dismiss() }
                .addButton("Finalizado", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
                    cambiarEstatus("3")
                    dialog.dismiss() }
                .addButton("Cancelar", -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
                    dialog.dismiss() }
                .show()
    }

    /**
     * id_estatus must be a numeric string for toInt; the dialog supplies only "1" to "3". Example:
     * if the alert is at 1 and the user picks Tomado, "2" differs, so nu_estatus=2 is posted. On
     * success the label reads Tomado and panico.id_estatus becomes 2.
     */
    private fun cambiarEstatus(id_estatus: String) {
        // Built on every call, but shown only in the branch that sends a request.
        val acProgressFlower = ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .fadeColor(Color.DKGRAY).build()
        // Compared against the alert's current status, which a successful change updates, so
        // picking that same status is refused without a request.
        if(panico.id_estatus == id_estatus.toInt()){
            CFAlertDialog.Builder(this)
                    .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                    .setTitle(resources.getString(R.string.cambiar_estatus))
                    .setMessage(resources.getString(R.string.no_puedes_seleccionar))
                    .addButton("Ok", -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
                        dialog.dismiss() }
                    .show()
        } else if (isNetworkAvailable(this)) {
            acProgressFlower.show()
            // Made non-cancelable so the spinner stays up until the response arrives; both
            // response branches dismiss it.
            acProgressFlower.setCancelable(false)

            // The path combines the alert id with the signed-in user's id held in
            // GlobalValues.usuario.
            val url = "/app/api/panicos/${panico.id}/control/${GlobalValues.usuario.id}"
            val apiController = APIController(ServiceVolley())
            val params = HashMap<String, String>()
            params["nu_estatus"] = id_estatus

            // The reply is parsed as a JSON object. Any "error" key marks a failure, and its text
            // is shown to the user.
            apiController.post(url, params) { response ->
                val jsonObject = JSONObject(response)
                if(!jsonObject.has("error")){
                    // The displayed label follows the chosen code; a code outside 1 to 3 would
                    // leave the label unchanged.
                    when(id_estatus){
                        "1" -> tv_estatus.text = "Solicitado"
                        "2" -> tv_estatus.text = "Tomado"
                        "3" -> tv_estatus.text = "Finalizado"
                    }
                    // True when the new status differs from the one held before this change; the
                    // new status then becomes the alert's current one.
                    GlobalValues.dataChange = id_estatus != panico.id_estatus.toString()
                    panico.id_estatus = id_estatus.toInt()
                    acProgressFlower.dismiss()
                } else{
                    acProgressFlower.dismiss()
                    errorMessage(this, jsonObject.getString("error"))
                }
            }

        } else {
            // Without a network, nothing is sent and the spinner is never shown.
            val title = this.resources.getString(R.string.nota)
            val message = this.resources.getString(R.string.off_internet)
            errorMessage(this, title, message)
        }
    }

    private fun mostrarUbicacion() {
        // The q parameter repeats the coordinates with the label Alerta so the map drops a named
        // pin. For example, 19.4 and -99.1 give geo:19.4,-99.1?q=19.4,-99.1(Alerta).
        val intentUri = Uri.parse("geo:${panico.nu_latitud},${panico.nu_longitud}?q=${panico.nu_latitud},${panico.nu_longitud}(Alerta)")
        val mapIntent = Intent(Intent.ACTION_VIEW, intentUri)
        startActivity(mapIntent)
    }

    override fun onResume() {
        super.onResume()
        // The bottom navigation is set up again each time the activity returns to the foreground,
        // not only on creation.
        bottomNavigationView(this, "", bottom_navigation_view, 1)
    }

}
