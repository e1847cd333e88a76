/*
 * Signs a user in with email and password against the server, keeps the user in memory and on the
 * device, and then opens MainActivity. The button and the keyboard's send action both go through
 * login, which hides the keyboard, validates the fields and only then shows the progress dialog
 * and calls loginNormal. loginNormal posts the credentials and, on a success reply, builds a
 * Usuario, stores it in GlobalValues and SnappyDB, and finishes this screen. Any failed check ends
 * with an error message and leaves the screen open.
 */
package com.solnelio.controlsoft.Activities

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.solnelio.controlsoft.MainActivity
import com.solnelio.controlsoft.Models.Usuario
import com.solnelio.controlsoft.R
import com.solnelio.controlsoft.Utils.APIController
import com.solnelio.controlsoft.Utils.colorStatusBar
import com.solnelio.controlsoft.Utils.errorMessage
import com.solnelio.controlsoft.Utils.goToActivity
import com.solnelio.controlsoft.Utils.isNetworkAvailable
import com.solnelio.controlsoft.Utils.GlobalValues
import com.solnelio.controlsoft.Utils.ServiceVolley
import com.snappydb.DB
import com.snappydb.DBFactory
import com.snappydb.SnappydbException

import kotlinx.android.synthetic.main.activity_login.*

import java.util.HashMap

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    var TAG = "LoginActivityLog"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        colorStatusBar(this)
        setToolbar()

        // The button and the keyboard's send action share this same entry point.
        btn_login.setOnClickListener{
            login()
        }
        et_correo.setOnEditorActionListener(editorListener)
        et_password.setOnEditorActionListener(editorListener)
    }


    private fun setToolbar() {
        tv_perfil.visibility = TextView.GONE
        tv_guardar.visibility = TextView.GONE
        iv_arrow.visibility = ImageView.INVISIBLE

    }

    private fun login() {

        val dialog = ACProgressFlower.Builder(this)
            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE)
            .fadeColor(Color.DKGRAY).build()

        hideKeyboard()
        // An empty string means every check passed. Otherwise the string holds the first failing
        // message.
        val errores : String = validationAll()

        if (errores.isEmpty()){
            dialog.show()
            loginNormal(dialog)
        }else{
            errorMessage(this@LoginActivity, errores)
        }
    }


    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(et_correo.windowToken, 0)
    }

    /**
     * Returns false in every case, so the keyboard still performs its default action after this
     * runs. Only SEND triggers a login, while NEXT is only logged.
     */
    private val editorListener = TextView.OnEditorActionListener { textView, id, keyEvent ->
        when(id){
            EditorInfo.IME_ACTION_NEXT -> {
                Log.d(TAG,  "next")
            }
            EditorInfo.IME_ACTION_SEND -> {

                login()
            }

        }
        false
    }

    private fun validationAll(): String {
        if (et_correo.length() < 2) {
            return resources.getString(R.string.correo_valido)
        }

        if (et_password.length() < 2) {
            return resources.getString(R.string.password_valido)
        }

        if (!validarEmail(et_correo.text.toString())) {
            return resources.getString(R.string.correo_valido)
        }
        return ""
    }

    private fun validarEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun loginNormal(dialog: ACProgressFlower) {
        val apiController = APIController(ServiceVolley())
        val params = HashMap<String, String>()
        params["vc_email"] = et_correo.text.toString()
        params["vc_password"] = et_password.text.toString()

        // The dialog was already shown by login, so the offline branch must hide it itself.
        if (isNetworkAvailable(this@LoginActivity)){
            apiController.post(
                "/app/api/login/control",
                params,
                callback = { result: String ->
                    val jsonObject = JSONObject(result)

                    if(jsonObject.has("texto") && jsonObject.getString("texto") == "Inicio de sesión correcto."){
                        val usuario = jsonObject.getJSONObject("usuario")
                        val detalle = usuario.getJSONObject("detalle")

                        val _idUsuario = usuario.getString("id")
                        val sn_activo = usuario.getString("sn_activo")
                        val dt_registro = usuario.getString("dt_registro")
                        val vc_nombre = detalle.getString("vc_nombre")
                        val vc_apellido = detalle.getString("vc_apellido")
                        val vc_email = detalle.getString("vc_email")




                        // GlobalValues.usuario keeps the user available in memory, and
                        // setSqliteData stores the same six values on the device.
                        GlobalValues.usuario = Usuario(_idUsuario, sn_activo, dt_registro, vc_nombre, vc_apellido, vc_email )

                        // A storage failure inside setSqliteData is only logged. The flow still
                        // hides the dialog, opens MainActivity and finishes this screen.
                        setSqliteData(GlobalValues.usuario, dialog)
                        dialog.hide()
                        goToActivity<MainActivity>()
                        this@LoginActivity.finish()

                    }else{
                        dialog.hide()
                        errorMessage(this@LoginActivity, jsonObject.getString("texto"))
                    }
                })
        }else{
            dialog.hide()
            errorMessage(this@LoginActivity, resources.getString(R.string.nota), resources.getString(R.string.off_internet))
        }
    }

    /**
     * Each field is stored under its own key with the same name as the Usuario property, except
     * the id, which is stored under "_idUsuario".
     */
    private fun setSqliteData (usuario: Usuario, dialog: ACProgressFlower){
        try {
            val snappydb: DB = DBFactory.open(this@LoginActivity)
            snappydb.put("_idUsuario", usuario.id)
            snappydb.put("sn_activo", usuario.sn_activo)
            snappydb.put("dt_registro", usuario.dt_registro)
            snappydb.put("vc_nombre", usuario.vc_nombre)
            snappydb.put("vc_apellido", usuario.vc_apellido)
            snappydb.put("vc_email", usuario.vc_email)


            Log.d(TAG,  "Guardado con éxito el Usuario")

            snappydb.close()
        } catch (e: SnappydbException) {
            Log.d(TAG,  "Snappy Error $e")
            dialog.hide()
        }
    }



}
