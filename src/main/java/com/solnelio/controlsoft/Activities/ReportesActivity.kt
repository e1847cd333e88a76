/*
 * Shows the signed-in user's complaint reports (Denuncia) in a list and lets the user open one,
 * refresh the list or log out. Every screen reads the reports from GlobalValues.lstDenuncias.
 * onResume fetches them from the server only when GlobalValues.dataChange is set or the list is
 * empty, and pull-to-refresh always fetches. Each fetch clears the shared list, parses the JSON
 * array into Denuncia objects and then rebuilds the adapter. Logging out wipes the local SnappyDB
 * store and the in-memory user before returning to MainActivity.
 */
package com.solnelio.controlsoft.Activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.crowdfire.cfalertdialog.CFAlertDialog
import com.solnelio.controlsoft.Adapters.ReportesAdapter
import com.solnelio.controlsoft.MainActivity
import com.solnelio.controlsoft.Models.Denuncia
import com.solnelio.controlsoft.R
import com.solnelio.controlsoft.Utils.APIController
import com.solnelio.controlsoft.Utils.GlobalValues
import com.solnelio.controlsoft.Utils.ServiceVolley
import com.solnelio.controlsoft.Utils.bottomNavigationView
import com.solnelio.controlsoft.Utils.colorStatusBar
import com.solnelio.controlsoft.Utils.errorMessage
import com.solnelio.controlsoft.Utils.goToActivity
import com.solnelio.controlsoft.Utils.isNetworkAvailable
import com.google.gson.Gson
import com.snappydb.DBFactory
import com.snappydb.SnappydbException

import kotlinx.android.synthetic.main.activity_reportes.*

import org.json.JSONArray

class ReportesActivity : AppCompatActivity(), ReportesAdapter.Interaction {
    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }

    /**
     * Log tag used for the debug lines in onResume and onBackPressed.
     */
    private val TAG = "ReportesActivityLog"
    private lateinit var reportesAdapter: ReportesAdapter
    var gson = Gson()
    /**
     * Created anew on each onResume, so it is only valid after the first resume.
     */
    lateinit var dialog: ACProgressFlower
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reportes)
        colorStatusBar(this)

        setToolbar()
        checkPermisoGPS()
        setAdapter()
    }

    private fun setToolbar() {
        // The shared toolbar hides the save action here. tv_perfil is turned into the logout
        // trigger.
        tv_guardar.visibility = View.GONE
        tv_perfil.visibility = View.VISIBLE
        iv_arrow.visibility = View.INVISIBLE
        tv_perfil.setOnClickListener {
            cerrarSesion()
        }
    }

    /**
     * Builds a new adapter each time it runs. After a fetch it is called again, so the list shows
     * the refilled GlobalValues.lstDenuncias.
     */
    private fun setAdapter() {
        rv_reportes.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ReportesActivity)
            reportesAdapter = ReportesAdapter(this@ReportesActivity)
            reportesAdapter.submitList(GlobalValues.lstDenuncias)
            adapter = reportesAdapter
            reportesAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The report is passed as a Gson JSON string under the "denuncia" extra, so the detail screen
     * must parse it back with the same model.
     */
    override fun onItemSelected(position: Int, item: Denuncia) {
        goToActivity<ReporteDetalleActivity> {
            putExtra("denuncia", gson.toJson(item))
        }
    }

    private fun checkPermisoGPS() {
        // Fine location is requested only when it has not yet been granted. The answer comes back
        // under request code 1.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    private fun obtenerDenuncias() {
        if (isNetworkAvailable(this)) {
            // The shared list is emptied before the request is sent. If the request never answers,
            // the list stays empty, and the next onResume fetches again.
            GlobalValues.lstDenuncias.clear()
            APIController(ServiceVolley()).get(
                "/app/api/denuncias/control/" + GlobalValues.usuario.id,
                hashMapOf(),
            ) { respuesta ->
                val json = JSONArray(respuesta)
                // getString and getInt throw JSONException when a key is missing or cannot be
                // converted. A record without any of these fields ends the loop at that point.
                for (i in 0 until json.length()) {
                    val item = json.getJSONObject(i)
                    val id = item.getString("id")
                    val idEstatus = item.getInt("id_estatus")
                    val vcEstatus = item.getString("vc_estatus")
                    val vcDenuncia = item.getString("vc_denuncia")
                    val vcNombre = item.getString("vc_nombre")
                    val vcTelefono = item.getString("vc_telefono")
                    val vcDireccion = item.getString("vc_direccion")
                    val vcDescripcion = item.getString("vc_descripcion")
                    val dtFecha = item.getString("dt_fecha")
                    val denuncia = Denuncia(
                        id,
                        idEstatus,
                        vcEstatus,
                        vcDenuncia,
                        vcNombre,
                        vcTelefono,
                        vcDireccion,
                        vcDescripcion,
                        dtFecha
                    )
                    denuncia.vc_imagen = item.getString("vc_imagen")
                    denuncia.vc_imagenUrl = item.getString("vc_imagenUrl")
                    denuncia.nu_latitud = item.getString("nu_latitud")
                    denuncia.nu_longitud = item.getString("nu_longitud")

                    // Both image fields must be non-empty to set sn_imagen to 1. For example, a
                    // name with an empty URL leaves the flag as it was.
                    if (denuncia.vc_imagen != "" && denuncia.vc_imagenUrl != "")
                        denuncia.sn_imagen = 1
                    // sn_gps is set the same way: both latitude and longitude must be non-empty
                    // strings.
                    if (denuncia.nu_latitud != "" && denuncia.nu_longitud != "")
                        denuncia.sn_gps = 1
                    GlobalValues.lstDenuncias.add(denuncia)
                }
                setAdapter()
            }
        } else
            errorMessage(
                this,
                resources.getString(R.string.nota),
                resources.getString(R.string.off_internet)
            )
    }

    /**
     * Asks for confirmation first. Only the positive button clears any state.
     */
    private fun cerrarSesion() {
        CFAlertDialog.Builder(this)
            .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
            .setTitle(resources.getString(R.string.cerrar_sesion))
            .setMessage(resources.getString(R.string.pregunta_cerrar_sesion))
            .addButton(
                "Cerrar sesión",
                Color.WHITE,
                Color.WHITE,
                CFAlertDialog.CFAlertActionStyle.POSITIVE,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
            ) { dialog, _ ->
                try {
                    // Destroys the whole local SnappyDB database and then blanks all six user
                    // fields. The next login therefore starts from nothing.
                    DBFactory.open(this).destroy()
                    GlobalValues.usuario = GlobalValues.usuario.copy(
                        "",
                        "",
                        "",
                        "",
                        "",
                        ""
                    )
                    goToActivity<MainActivity>()
                    // finishAffinity removes this task's activities, so pressing back from
                    // MainActivity cannot return to the reports.
                    finishAffinity()
                } catch (e: SnappydbException) {
                    e.printStackTrace()
                }

                dialog.dismiss()
            }
            .addButton(
                "No",
                Color.WHITE,
                Color.WHITE,
                CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
            ) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        dialog =
            ACProgressFlower.Builder(this).direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .fadeColor(Color.DKGRAY).build()
        // A fetch runs only when another screen has set dataChange or no reports are loaded. For
        // example, coming back with dataChange false and 3 reports in the list sends no request.
        if (GlobalValues.dataChange || GlobalValues.lstDenuncias.size == 0) {
            dialog.show()
            dialog.setCancelable(false)
            Log.d(TAG, "Entro")
            // The flag is reset before fetching, so later resumes skip the request unless it is
            // set again.
            GlobalValues.dataChange = false
            obtenerDenuncias()
            dialog.dismiss()
        }

        srl_reportes.setRefreshStyle(1)
        srl_reportes.setOnRefreshListener {
            obtenerDenuncias()
            // The refresh spinner is cleared right after the fetch starts, without waiting for its
            // result.
            srl_reportes.setRefreshing(false)
        }
        bottomNavigationView(this, "Reportes", bottom_navigation_view, 0)
    }

    // Sends the app to the home screen instead of closing this activity
    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed: ")
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // The home intent is started without finishing this activity, so it stays in its task for
        // when the app is reopened.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
