/*
 * Wraps a page in the app's edge-to-edge scaffold. The page gets a titled top bar whose back
 * button calls onBack, and the caller's content goes in a padded column that scrolls vertically.
 * The backEnabled flag controls both ways out together: it disables the bar button and, while
 * false, also turns on a back handler that swallows system back.
 */
package com.elberia.tiduan.feature.teams

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanEdgeToEdgeScaffold
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanTopNavigationBar

/**
 * Shared frame of the pages opened from the team info screen: a top bar with back, and a scrolling
 * column. While backEnabled is false the back button and system back do nothing.
 */
@Composable
internal fun TeamInfoRelatedScreenLayout(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backEnabled: Boolean = true,
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The handler is enabled exactly when backEnabled is false, and its empty body consumes the
    // system back press, so the page stays put. When backEnabled is true nothing is intercepted
    // here and back passes on to whatever handles it further up.
    BackHandler(enabled = !backEnabled) {}
    // verticalScroll comes before both paddings, so innerPadding and the fixed 16/24 dp margins
    // are part of the scrolled content and move with it.
    TiduanEdgeToEdgeScaffold(
        modifier = modifier,
        topBar = {
            TiduanTopNavigationBar(
                title = title,
                navigationIcon = {
                    TiduanNavigationBackButton(onClick = onBack, enabled = backEnabled)
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding)
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = verticalArrangement,
            content = content,
        )
    }
}
