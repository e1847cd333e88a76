package com.solnelio.controlsoft.Utils

import android.app.Application
import android.util.Log

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.solnelio.controlsoft.Interfaces.ServiceInterface

/**
 * The app's Application (named in the manifest): it holds Volley's request queue.
 */
class BackendVolley : Application() {
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: BackendVolley
    }
}

/**
 * Sends requests to GlobalValues.vc_host_url + path; POST params go as form fields. The answer's body
 * reaches completionHandler on the main thread; a failed request is only logged.
 */
class ServiceVolley : ServiceInterface {
    val TAG = "ServiceVolleyLog"

    override fun get(path: String, params: Map<String, String>, completionHandler: (String) -> Unit) {
        send(Request.Method.GET, path, params, completionHandler)
    }

    override fun post(path: String, params: Map<String, String>, completionHandler: (String) -> Unit) {
        send(Request.Method.POST, path, params, completionHandler)
    }

    private fun send(method: Int, path: String, params: Map<String, String>, completionHandler: (String) -> Unit) {
        val request = object : StringRequest(method, GlobalValues.vc_host_url + path,
            Response.Listener { response -> completionHandler(response) },
            Response.ErrorListener { error -> Log.d(TAG, "$path: $error") }) {
            override fun getParams(): Map<String, String> = params
        }
        BackendVolley.instance.requestQueue.add(request)
    }
}
