/*
 * Holds one record whose JSON key _id is read by Gson into id; every field defaults to empty or
 * zero.
 */
package com.solnelio.controlsoft.Models

import com.google.gson.annotations.SerializedName

data class Denuncia(

    @SerializedName("_id")
    val id: String = "",

    var id_estatus: Int = 0,

    var vc_estatus: String = "",

    val vc_denuncia: String = "",

    val vc_usuario: String = "",

    val vc_telefono: String = "",

    var vc_direccion: String = "",

    var vc_descripcion: String = "",

    val dt_fecha: String = ""

) {
    /**
     * Body properties are left out of the generated equals, hashCode, copy and toString.
     */
    var sn_gps: Int = 0

    var sn_imagen: Int = 0

    var vc_imagen: String = ""

    var vc_imagenUrl: String = ""

    var nu_latitud: String = ""

    var nu_longitud: String = ""
}
