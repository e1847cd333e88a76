package com.solnelio.controlsoft.Utils

import com.solnelio.controlsoft.Models.Denuncia
import com.solnelio.controlsoft.Models.Panico
import com.solnelio.controlsoft.Models.Usuario

/**
 * State shared by every screen while the app runs.
 */
object GlobalValues {
    var usuario = Usuario()
    val lstDenuncias = ArrayList<Denuncia>()
    val lstPanicos = ArrayList<Panico>()
    var dataChange = false
    // The server's address: stubs/server.js listens there on this machine.
    var vc_host_url = "http://localhost:3000"
}
