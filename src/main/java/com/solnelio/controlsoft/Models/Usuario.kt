/*
 * Holds one user's fields as strings, each defaulting to empty.
 */
package com.solnelio.controlsoft.Models

data class Usuario(
    val id: String = "",
    val sn_activo: String = "",
    val dt_registro: String = "",
    val vc_nombre: String = "",
    val vc_apellido: String = "",
    val vc_email: String = ""
)
