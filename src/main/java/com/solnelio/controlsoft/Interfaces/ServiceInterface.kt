/*
 * Declares GET and POST requests that hand their String result to a callback.
 */
package com.solnelio.controlsoft.Interfaces

interface ServiceInterface {

    fun get(path: String, params: Map<String, String>, completionHandler: (String) -> Unit)

    fun post(path: String, params: Map<String, String>, completionHandler: (String) -> Unit)
}
