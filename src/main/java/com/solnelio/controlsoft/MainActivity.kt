/*
 * Startup screen that routes the user to the right place. It subscribes to the "general" messaging
 * topic, then checks the network: offline opens the maintenance screen, online reads the stored
 * session on an IO coroutine. With no session it opens login; with one it fills
 * GlobalValues.usuario and then starts two GET requests on the main thread. Their JSON arrays
 * append to the global complaint and panic lists, and a shared counter opens the reports screen
 * once both callbacks have run. checkIfUserLogin must finish before either request, because both
 * URLs take GlobalValues.usuario.id.
 */
package com.solnelio.controlsoft

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.solnelio.controlsoft.Activities.LoginActivity
import com.solnelio.controlsoft.Activities.MantenimientoActivity
import com.solnelio.controlsoft.Activities.ReportesActivity
import com.solnelio.controlsoft.Models.Denuncia
import com.solnelio.controlsoft.Models.Panico
import com.solnelio.controlsoft.Models.Usuario
import com.solnelio.controlsoft.Utils.APIController
import com.solnelio.controlsoft.Utils.GlobalValues
import com.solnelio.controlsoft.Utils.ServiceVolley
import com.solnelio.controlsoft.Utils.errorMessage
import com.solnelio.controlsoft.Utils.goToActivity
import com.solnelio.controlsoft.Utils.isNetworkAvailable
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.snappydb.DB
import com.snappydb.DBFactory
import com.snappydb.SnappydbException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    var TAG : String = "MainActivityLog"
    var gson : Gson = Gson()
    // Counts the list responses; the reports screen opens once both have arrived.
    var respuestas : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs after setContentView, so the layout is showing while the network and session checks
        // run.
        firebaseConnection()
    }

    /**
     * The topic subscription runs whether or not there is a network, before the connectivity
     * check.
     */
    private fun firebaseConnection() {
        FirebaseMessaging.getInstance().subscribeToTopic("general")
        if(isNetworkAvailable(this)){
            // Runs on IO because verificarUsuario reads the database on disk through
            // checkIfUserLogin.
            CoroutineScope(Dispatchers.IO).launch{
                verificarUsuario()    
            }
        }else{
            goToActivity<MantenimientoActivity>()
            // finish removes this screen, so Back does not return to it.
            finish()
        }
    }

    /**
     * Both requests start one after the other without waiting, so their callbacks may arrive in
     * either order.
     */
    private suspend fun verificarUsuario(){
        if(checkIfUserLogin()){
            withContext(Dispatchers.Main){
                //obtencion de datos de la aplicacion
                obtenerDenuncias()
                obtenerPanicos()
            }
        }else{
            // Reached when there is no stored session or it could not be read; finish drops this
            // screen from the back stack.
            goToActivity<LoginActivity>()
            finish()
        }
    }

    /**
     * Returns true only after all six fields are read. As a side effect it sets
     * GlobalValues.usuario, which both request methods use for the user id.
     */
    private fun checkIfUserLogin() : Boolean {
        var snappyDb : DB? = null
        try {
            snappyDb = DBFactory.open(this)

            // Without "_idUsuario" there is no session; a missing other field throws below, and
            // a session that cannot be read counts as none.
            if (!snappyDb.exists("_idUsuario")) {
                return false
            }

            val _idUsuario: String = snappyDb.get("_idUsuario")
            val sn_activo: String = snappyDb.get("sn_activo")
            val dt_registro: String = snappyDb.get("dt_registro")
            val vc_nombre: String = snappyDb.get("vc_nombre")
            val vc_apellido: String = snappyDb.get("vc_apellido")
            val vc_email: String = snappyDb.get("vc_email")
            GlobalValues.usuario = Usuario(_idUsuario, sn_activo, dt_registro, vc_nombre, vc_apellido, vc_email)

            Log.d(TAG, "Existe el usuario")
        } catch (e : SnappydbException){
            Log.d(TAG , "Snappy Error " + e.message)
            return false
        } finally {
            // The finally block runs on every exit, including the early return false, so the
            // database is always closed once opened.
            snappyDb?.close()
        }
        return true
    }

    private fun obtenerDenuncias() {
        if(isNetworkAvailable(this)){
            //get denuncias api GlobalValues.usuario.id
            val api = APIController(ServiceVolley())
            // Sends an empty parameter map; the URL ends with the user id and the callback gets
            // the raw response text.
            api.get("/app/api/denuncias/control/" + GlobalValues.usuario.id , HashMap<String , String>() , fun (respuesta){
                val array = JSONArray(respuesta)
                // An empty array gives the range 0..-1, which has no items, but the counter below
                // still increments.
                for(i in 0..(array.length() -1)){
                    val jsonObj = array.getJSONObject(i)
                    val _id = jsonObj.getString("id")
                    // getString and getInt throw JSONException for an absent key, and nothing here
                    // catches it, so the counter line is not reached.
                    val id_estatus = jsonObj.getInt("id_estatus")
                    val vc_estatus = jsonObj.getString("vc_estatus")
                    val vc_denuncia = jsonObj.getString("vc_denuncia")
                    val vc_nombre = jsonObj.getString("vc_nombre")
                    val vc_telefono = jsonObj.getString("vc_telefono")
                    val vc_direccion = jsonObj.getString("vc_direccion")
                    val vc_descripcion = jsonObj.getString("vc_descripcion")
                    val dt_fecha = jsonObj.getString("dt_fecha")

                    val denuncia = Denuncia(_id , id_estatus , vc_estatus , vc_denuncia , vc_nombre , vc_telefono , vc_direccion , vc_descripcion , dt_fecha)

                    // These four fields are set after construction and then checked to set the
                    // flags.
                    denuncia.vc_imagen = jsonObj.getString("vc_imagen")
                    denuncia.vc_imagenUrl = jsonObj.getString("vc_imagenUrl")
                    denuncia.nu_latitud = jsonObj.getString("nu_latitud")
                    denuncia.nu_longitud = jsonObj.getString("nu_longitud")

                    // Both strings must be non-empty: vc_imagen "a.jpg" with vc_imagenUrl ""
                    // leaves sn_imagen as Denuncia set it.
                    if(denuncia.vc_imagen!= "" && denuncia.vc_imagenUrl != ""){
                        denuncia.sn_imagen = 1
                    }

                    if(denuncia.nu_latitud != "" && denuncia.nu_longitud != ""){
                        denuncia.sn_gps = 1
                    }

                    // Appends without clearing the list first.
                    GlobalValues.lstDenuncias.add(denuncia)
                }
                // If the panic response came first, respuestas is 1 and this makes it 2; either
                // order opens the reports once. This screen is not finished here.
                if (++respuestas == 2) goToActivity<ReportesActivity>()
            })
        }else{
            // Offline here, this request never runs its callback, so the counter cannot reach 2
            // from this path.
            errorMessage(this , resources.getString(R.string.nota) , resources.getString(R.string.off_internet))
        }
    }

    /**
     * Same flow as obtenerDenuncias, but Panico has no image fields, so only the GPS flag is
     * derived.
     */
    private fun  obtenerPanicos() {
        if(isNetworkAvailable(this)){
            //get panicos api GlobalValues.usuario.id
            val api = APIController(ServiceVolley())
            api.get("/app/api/panico/control/" + GlobalValues.usuario.id , HashMap<String , String>() , fun (respuesta){
                val array = JSONArray(respuesta)
                for(i in 0..(array.length() -1)){
                    val jsonObj = array.getJSONObject(i)
                    val _id = jsonObj.getString("id")
                    val id_estatus = jsonObj.getInt("id_estatus")
                    val vc_estatus = jsonObj.getString("vc_estatus")
                    val vc_panico = jsonObj.getString("vc_panico")
                    val vc_nombre = jsonObj.getString("vc_nombre")
                    val vc_nombres = jsonObj.getString("vc_nombres")
                    val vc_correos = jsonObj.getString("vc_correos")
                    val dt_fecha = jsonObj.getString("dt_fecha")

                    val panico = Panico(_id , id_estatus , vc_estatus , vc_panico , vc_nombre , vc_nombres , vc_correos , dt_fecha)

                    panico.nu_latitud = jsonObj.getString("nu_latitud")
                    panico.nu_longitud = jsonObj.getString("nu_longitud")

                    // Example: nu_latitud "19.4" and nu_longitud "" leave sn_gps unchanged; only
                    // two non-empty values set it to 1.
                    if(panico.nu_latitud != "" && panico.nu_longitud != ""){
                        panico.sn_gps = 1
                    }
                    GlobalValues.lstPanicos.add(panico)
                }
                // Whichever of the two responses arrives second opens the reports.
                if (++respuestas == 2) goToActivity<ReportesActivity>()
            })

        }else{
            errorMessage(this , resources.getString(R.string.nota) , resources.getString(R.string.off_internet))
        }
    }

}
