/*
 * Shows one report passed in as JSON and lets the user move it to another status. onCreate parses
 * the extra into the report field, fills the detail views and wires the buttons. The image and
 * location buttons work only when the report's flags are 1. A status change goes from the choice
 * dialog to a POST request. A successful response updates the status label, the report's held
 * status and a global change flag. Every button handler reads the report field, so it must be
 * parsed in onCreate first.
 */
package com.solnelio.controlsoft.Activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.crowdfire.cfalertdialog.CFAlertDialog
import com.solnelio.controlsoft.R
import com.solnelio.controlsoft.Models.Denuncia
import com.solnelio.controlsoft.Utils.APIController
import com.solnelio.controlsoft.Utils.GlobalValues
import com.solnelio.controlsoft.Utils.ServiceVolley
import com.solnelio.controlsoft.Utils.bottomNavigationView
import com.solnelio.controlsoft.Utils.colorStatusBar
import com.solnelio.controlsoft.Utils.errorMessage
import com.solnelio.controlsoft.Utils.isNetworkAvailable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import org.json.JSONObject

class ReporteDetalleActivity : AppCompatActivity() {

    /**
     * serializeNulls makes null fields appear explicitly when the report is re-serialized for the
     * image screen.
     */
    var gson: Gson = GsonBuilder().serializeNulls().create()
    /**
     * Set once in onCreate. Later status changes update its id_estatus in place, so repeated
     * changes compare against the newest status.
     */
    lateinit var denuncia: Denuncia

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporte_detalle)
        colorStatusBar(this)
        setToolbar()

        // The "denuncia" extra carries the whole report as JSON. The image screen receives it in
        // the same form.
        denuncia = gson.fromJson(intent.getStringExtra("denuncia"),Denuncia::class.java)

        findViewById<TextView>(R.id.tv_reporte).text = denuncia.id
        findViewById<TextView>(R.id.tv_estatus).text = denuncia.vc_estatus
        findViewById<TextView>(R.id.tv_tipo).text = denuncia.vc_denuncia
        findViewById<TextView>(R.id.tv_usuario).text = denuncia.vc_usuario
        findViewById<TextView>(R.id.tv_telefono).text = denuncia.vc_telefono
        findViewById<TextView>(R.id.tv_registro).text = denuncia.dt_fecha

        // Any value other than 1 counts as no image. The button is then disabled and its
        // background drawn at alpha 128 of 255, about half opacity.
        if (denuncia.sn_imagen == 1){
            findViewById<TextView>(R.id.tv_imagenes).text = "Si"
            findViewById<Button>(R.id.btn_ver_imagen).setOnClickListener {
                verImagen()
            }
        }else{
            findViewById<TextView>(R.id.tv_imagenes).text = "No"
            findViewById<Button>(R.id.btn_ver_imagen).isEnabled = false
            findViewById<Button>(R.id.btn_ver_imagen).background.alpha = 128
        }

        // Same flag rule as the image flag. Only 1 enables opening the coordinates in a map.
        if (denuncia.sn_gps == 1){
            findViewById<TextView>(R.id.tv_gps).text = "Si"
            findViewById<Button>(R.id.btn_mostrar_ubicacion).setOnClickListener {
                mostrarUbicacion()
            }
        }else{
            findViewById<TextView>(R.id.tv_gps).text = "No"
            findViewById<Button>(R.id.btn_mostrar_ubicacion).isEnabled = false
            findViewById<Button>(R.id.btn_mostrar_ubicacion).background.alpha = 128
        }

        findViewById<TextView>(R.id.tv_direccion).text = denuncia.vc_direccion
        findViewById<TextView>(R.id.tv_descripcion).text = denuncia.vc_descripcion

        findViewById<Button>(R.id.btn_cambiar_estatus).setOnClickListener {
            editarEstatus()
        }

    }

    /**
     * Adjusts the toolbar for a read-only detail view by hiding the save text and showing the back
     * arrow. Tapping the app name finishes the activity and returns to the previous screen.
     */
    private fun setToolbar() {
        findViewById<TextView>(R.id.tv_guardar).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_arrow).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_perfil).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_perfil).text = resources.getString(R.string.app_name)
        findViewById<TextView>(R.id.tv_titulo).text = resources.getString(R.string.detalle)

        findViewById<TextView>(R.id.tv_perfil).setOnClickListener {
            finish()
        }
    }

    /**
     * Each button maps to a status code sent to the server: Solicitando is "1", Tomado is "2" and
     * Finalizado is "3". Cancelar only closes the dialog.
     */
    private fun editarEstatus(){
        CFAlertDialog.Builder(this)
            .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
            .setTitle(resources.getString(R.string.cambiar_estatus))
            .setMessage(resources.getString(R.string.pregunta_cambiar_estatus))
            .addButton("Solicitando", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, which ->
                cambiarEstatus("1")
                dialog.dismiss()
            }
            .addButton("Tomado", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, which ->
                cambiarEstatus("2")
                dialog.dismiss()
            }
            .addButton("Finalizado", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, which ->
                cambiarEstatus("3")
                dialog.dismiss()
            }
            .addButton("Cancelar", -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * id_estatus is a numeric string that is converted with toInt for the comparison and the
     * stored value. For example, with a held status of 2, choosing Tomado passes "2", so the
     * rejection dialog appears and no request is made.
     */
    private fun cambiarEstatus(id_estatus: String) {
        val progress = ACProgressFlower.Builder(this)
            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE)
            .fadeColor(Color.DKGRAY).build()

        // The report's current status is rejected; a successful change below updates it.
        if (denuncia.id_estatus == id_estatus.toInt()){
            CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(resources.getString(R.string.cambiar_estatus))
                .setMessage(resources.getString(R.string.no_puedes_seleccionar))
                .addButton("Ok", -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, which ->
                    dialog.dismiss()
                }
                .show()
        }else{
            // Connectivity is checked before the spinner is shown. When offline, only a note is
            // displayed and nothing changes locally.
            if (isNetworkAvailable(this)){
                progress.show()
                // Set after show so the user cannot dismiss the spinner. It is closed only in the
                // response callback below.
                progress.setCancelable(false)

                // The path joins the report id with the logged-in user's id from GlobalValues. The
                // body carries the chosen code under nu_estatus.
                APIController(ServiceVolley()).post("/app/api/denuncias/${denuncia.id}/control/${GlobalValues.usuario.id}",
                    hashMapOf("nu_estatus" to id_estatus)
                ) { response ->
                    val json = JSONObject(response)
                    // Success is the absence of an "error" key in the response. When the key is
                    // present, its text is shown and the held status stays as it was.
                    if (!json.has("error")) {
                        // Only codes 1 to 3 reach this point, because the dialog offers no others.
                        when (id_estatus){
                            "1" -> findViewById<TextView>(R.id.tv_estatus).text = "Solicitado"
                            "2" -> findViewById<TextView>(R.id.tv_estatus).text = "Tomado"
                            "3" -> findViewById<TextView>(R.id.tv_estatus).text = "Finalizado"
                        }
                        // Compared with the status held before this change, which then becomes
                        // the report's current one.
                        GlobalValues.dataChange = id_estatus != denuncia.id_estatus.toString()
                        // Example: with a held status of 1, choosing "3" sets dataChange to true
                        // and then stores 3. Picking Finalizado again is then rejected by the
                        // earlier check.
                        denuncia.id_estatus = id_estatus.toInt()
                        progress.dismiss()
                    } else {
                        progress.dismiss()
                        errorMessage(this,json.getString("error"))
                    }
                }
            }else {
                errorMessage(this,resources.getString(R.string.nota),resources.getString(R.string.off_internet))
            }
        }

    }

    /**
     * Passes the report on under the same "denuncia" key and JSON form that onCreate reads.
     */
    private fun verImagen() {
        val intent = Intent(this,ImagenActivity::class.java)
        intent.putExtra("denuncia",gson.toJson(denuncia))
        startActivity(intent)
    }

    /**
     * Latitude and longitude appear twice in the URI: once to centre the map and once as the query
     * for the marker. For example, 19.4 and -99.1 give "geo:19.4,-99.1?q=19.4,-99.1(Denuncia)".
     */
    private fun mostrarUbicacion() {
        // geo URI centred on the report with a labelled marker
        val strUri = "geo:" + denuncia.nu_latitud + "," + denuncia.nu_longitud + "?q=" + denuncia.nu_latitud + "," + denuncia.nu_longitud + "(Denuncia)"
        // ACTION_VIEW lets whichever installed app handles geo URIs open the location.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
        startActivity(intent)
    }

    /**
     * The bottom navigation is bound again each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        bottomNavigationView(this,"",findViewById<BottomNavigationView>(R.id.bottom_navigation_view),0)
    }
}
