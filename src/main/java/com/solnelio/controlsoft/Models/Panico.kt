/*
 * Holds one record with defaults on every field, so it can be built without arguments.
 */
package com.solnelio.controlsoft.Models

data class Panico(
    val id: String = "",
    var id_estatus: Int = 0,
    var vc_estatus: String = "",
    val vc_panico: String = "",
    val vc_usuario: String = "",
    val vc_nombres: String = "",
    var vc_correos: String = "",
    val dt_fecha: String = ""
) {
    /**
     * Properties declared here are outside equals, copy and toString.
     */
    var sn_gps: Int = 0
    var nu_latitud: String = ""
    var nu_longitud: String = ""
}
