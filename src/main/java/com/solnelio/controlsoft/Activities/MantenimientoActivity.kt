package com.solnelio.controlsoft.Activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.solnelio.controlsoft.R
import com.solnelio.controlsoft.Utils.colorStatusBar

/**
 * Shown instead of the app when there is no connection.
 */
class MantenimientoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mantenimiento)
        colorStatusBar(this)
    }
}
