package com.elberia.tiduan

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.elberia.tiduan.stubs.server.StandInSettings
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the app started under Robolectric, with the server stand-in, as a
 * new user would; it prints what the first screen shows. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner::class)
class TiduanAppRun {
    @get:Rule
    val app = TiduanAppRule(
        StandInSettings(
            minSupportedBuild = Integer.getInteger("standin.minSupportedBuild", 1),
            minRecommendedBuild = Integer.getInteger("standin.minRecommendedBuild", 1),
            latestBuild = Integer.getInteger("standin.latestBuild", 3),
        ),
    )

    @Test
    fun start() {
        app.compose.waitForIdle()
        println("Server stand-in: ${app.server.baseUrl}")
        println(app.compose.onRoot(useUnmergedTree = false).printToString())
    }
}
