package com.elberia.tiduan

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.elberia.tiduan.stubs.android.AndroidKeyStoreStandIn
import com.elberia.tiduan.stubs.server.StandInServer
import com.elberia.tiduan.stubs.server.StandInSettings
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * The app as a new user starts it here: the server stand-in on a free port of this machine, the
 * app's server address pointed at it, then MainActivity under Robolectric.
 */
class TiduanAppRule(val settings: StandInSettings = StandInSettings()) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    lateinit var server: StandInServer

    override fun apply(base: Statement, description: Description): Statement {
        val app = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                AndroidKeyStoreStandIn.install()
                server = StandInServer(0, settings).start()
                System.setProperty("tiduan.api.baseUrl", server.baseUrl)
                try {
                    app.evaluate()
                } finally {
                    server.stop()
                }
            }
        }
    }

    /** The code the stand-in's SMS log shows for this phone. */
    fun smsCode(phone: String): String =
        synchronized(server.state) { server.state.challenges.last { it.phone == phone }.code }
}
