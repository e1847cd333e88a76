/*
 * Shows the panic alerts held in the shared GlobalValues.lstPanicos list in a RecyclerView.
 * Whenever the activity resumes with GlobalValues.dataChange set or an empty list, and on every
 * pull-to-refresh, obtenerPanicos clears that list, requests the user's alerts from the API, turns
 * each JSON object into a Panico and rebuilds the adapter. Tapping a row opens
 * AlertasDetalleActivity with the item serialized by Gson. The profile label in the toolbar opens
 * a logout dialog that wipes the local SnappyDB store, blanks the user and restarts at
 * MainActivity.
 */
package com.solnelio.controlsoft.Activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.crowdfire.cfalertdialog.CFAlertDialog
import com.solnelio.controlsoft.Adapters.AlertasAdapter
import com.solnelio.controlsoft.MainActivity
import com.solnelio.controlsoft.Models.Panico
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

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_alertas.*

import org.json.JSONArray

class AlertasActivity : AppCompatActivity(), AlertasAdapter.Interaction {
    private val TAG = "AlertasActivityLog"
    private lateinit var alertasAdapter: AlertasAdapter
    var gson = Gson()

    /**
     * A new progress dialog is built in onCreate and again on every onResume, so this always holds
     * the latest one.
     */
    lateinit var dialog:ACProgressFlower
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alertas)

        //Modificar color superior de la pantalla
        colorStatusBar(this)

        setToolbar()

        dialog = ACProgressFlower.Builder(this)
            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE)
            .fadeColor(Color.DKGRAY).build()

        setAdapter()
    }

    //Modificar toolbar
    private fun setToolbar(){
        tv_guardar.visibility = View.GONE
        tv_perfil.visibility = View.VISIBLE
        // INVISIBLE keeps the arrow's layout space, unlike GONE on the save label.
        iv_arrow.visibility = View.INVISIBLE
        tv_perfil.setOnClickListener {
            cerrarSesion()
        }

    }

    //Agregar Adapter
    private fun setAdapter() {
        rv_alertas.setHasFixedSize(true)
        rv_alertas.layoutManager = LinearLayoutManager(this)

        //Mandar a llamar al adapter
        alertasAdapter = AlertasAdapter(this)
        // The adapter gets the same shared list that obtenerPanicos clears and refills.
        alertasAdapter.submitList(GlobalValues.lstPanicos)
        rv_alertas.adapter = alertasAdapter
        alertasAdapter.notifyDataSetChanged()
    }

    override fun onItemSelected(position: Int, item: Panico) {
        startActivity(
            Intent(this, AlertasDetalleActivity::class.java).apply {
                // The detail screen receives the whole Panico as a JSON string under the key
                // "alerta".
                putExtra("alerta", gson.toJson(item))
            }
        )
    }

    //Obtener los tipos de panicos emitidos
    private fun obtenerPanicos() {
        if (isNetworkAvailable(this)) {
            // Clearing happens before the request is issued, so the shared list stays empty until
            // the response callback refills it.
            GlobalValues.lstPanicos.clear()

            APIController(ServiceVolley()).get(
                "/app/api/panico/control/" + GlobalValues.usuario.id,
                HashMap<String, String>()
            ) {
                // The response must be a JSON array; getString and getInt throw JSONException if a
                // field is missing, which stops the loop.
                val jsonArray = JSONArray(it)
                for (x in 0 until jsonArray.length()) {
                    val jsonObj = jsonArray.getJSONObject(x)

                    val id = jsonObj.getString("id")
                    val id_estatus = jsonObj.getInt("id_estatus")
                    val vc_estatus = jsonObj.getString("vc_estatus")
                    val vc_panico = jsonObj.getString("vc_panico")
                    val vc_nombre = jsonObj.getString("vc_nombre")
                    val vc_nombres = jsonObj.getString("vc_nombres")
                    val vc_correos = jsonObj.getString("vc_correos")
                    val dt_fecha = jsonObj.getString("dt_fecha")

                    var panico = Panico(
                        id,
                        id_estatus,
                        vc_estatus,
                        vc_panico,
                        vc_nombre,
                        vc_nombres,
                        vc_correos,
                        dt_fecha
                    )

                    // The coordinates are not constructor arguments, so they are set on the object
                    // after it is built.
                    panico.nu_latitud = jsonObj.getString("nu_latitud")
                    panico.nu_longitud = jsonObj.getString("nu_longitud")

                    //Marcar GPS solo si hay ambas coordenadas
                    if(panico.nu_latitud.equals("") || panico.nu_longitud.equals("")){
                    }else{
                        // For example, latitud "19.4" with longitud "" leaves sn_gps untouched;
                        // only two non-empty strings set it to 1.
                        panico.sn_gps = 1
                    }

                    GlobalValues.lstPanicos.add(panico)
                }

                // Runs inside the callback, so a fresh adapter is created after every completed
                // fetch.
                setAdapter()
            }
        } else {
            errorMessage(this, resources.getString(R.string.nota), resources.getString(R.string.off_internet))
        }
    }

    //Cerrar sesión
    private fun cerrarSesion(){
        CFAlertDialog.Builder(this)
            .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
            .setTitle(resources.getString(R.string.cerrar_sesion))
            .setMessage(resources.getString(R.string.pregunta_cerrar_sesion))
            .addButton(
                "Cerrar sesión", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
            ) { dialog, which ->

                try {
                    // If opening or destroying the database throws SnappydbException, the user is
                    // not cleared and no navigation happens, but the dialog is still dismissed
                    // below.
                    val snappyDB = DBFactory.open(this)
                    snappyDB.destroy()
                    // Copying with six empty strings blanks every constructor field of the current
                    // user.
                    GlobalValues.usuario = GlobalValues.usuario.copy("", "", "", "", "", "")


                    // finishAffinity after the navigation removes this and earlier activities, so
                    // Back cannot return to the alert list.
                    this@AlertasActivity.goToActivity<MainActivity>()

                    //Finalizar todas las actividades anteriores
                    finishAffinity()
                } catch (e: SnappydbException) {
                    e.printStackTrace()
                }

                dialog.dismiss()
            }
            .addButton(
                "No", -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
            ) { dialog, which -> dialog.dismiss() }
            .show()
    }


    //Recargar las alertas si hubo cambios o la lista está vacía
    override fun onResume() {
        super.onResume()

        dialog = ACProgressFlower.Builder(this)
            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE)
            .fadeColor(Color.DKGRAY).build()
        // Fetches only when another screen flagged a change or nothing has been loaded yet.
        if(GlobalValues.dataChange || GlobalValues.lstPanicos.size == 0){
            dialog.show()
            dialog.setCancelable(false)

            // The flag is reset before fetching, so the next resume skips the fetch unless
            // something sets it again.
            GlobalValues.dataChange = false
            obtenerPanicos()

            // Dismissed as soon as obtenerPanicos returns, in the same call, without waiting for
            // the response lambda.
            dialog.dismiss()
        }

        srl_alertas.setRefreshStyle(1)
        srl_alertas.setOnRefreshListener({
            obtenerPanicos()
            // The spinner is stopped right after obtenerPanicos returns, without waiting for the
            // response.
            srl_alertas.setRefreshing(false)})


        // Passes "Alertas" and index 1 to the shared bottom navigation helper.
        bottomNavigationView(this, "Alertas", bottom_navigation_view,1)
    }
}
