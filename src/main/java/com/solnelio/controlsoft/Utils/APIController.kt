/*
 * Passes each GET and POST, with its path, parameters and answer handler, unchanged to the
 * ServiceInterface it was built with.
 */
package com.solnelio.controlsoft.Utils

import com.solnelio.controlsoft.Interfaces.ServiceInterface

class APIController(serviceInjection: ServiceInterface) {
    private val service: ServiceInterface = serviceInjection

    fun get(path: String, params: Map<String, String>, handler: (String) -> Unit) {
        service.get(path, params, handler)
    }

    fun post(path: String, params: Map<String, String>, callback: (String) -> Unit) {
        service.post(path, params, callback)
    }
}
