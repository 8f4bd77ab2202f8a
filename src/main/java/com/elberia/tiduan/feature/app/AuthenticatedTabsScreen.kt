/*
 * Shows the signed-in user's main screen: a scaffold whose bottom bar has one item per
 * AuthenticatedTab entry and whose content shows the page for the selected tab. The selected tab,
 * a pending check-in token and the bar's visibility are saveable state keyed by the user id, so a
 * different user starts from Home with the bar shown and no token. Child pages can hide the bar
 * through one shared callback, and tapping any tab shows it again. While hidden, the bar slot
 * holds only a zero-height spacer.
 */
package com.elberia.tiduan.feature.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.auth.AuthSessionView
import com.elberia.tiduan.core.design.TiduanComponentToken
import com.elberia.tiduan.core.design.TiduanEdgeToEdgeScaffold
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.feature.home.TiduanHomeScreen
import com.elberia.tiduan.feature.profile.ProfileScreen
import com.elberia.tiduan.feature.teams.TeamCheckInLandingPageToken
import com.elberia.tiduan.feature.teams.TeamCheckInScreen

/**
 * 登录后的三个主 Tab 页面
 *
 * 作用：把首页、签到和个人中心组合成统一的全局导航页面。
 * 主要功能：根据导航栏选择当前 Tab，并复用对应功能页面。
 * 关联文件：AuthenticatedTab、TiduanHomeScreen、TeamCheckInScreen、ProfileScreen。
 */
@Composable
fun AuthenticatedTabsScreen(
    view: AuthSessionView,
    modifier: Modifier = Modifier,
) {
    // 登录用户变化时重置 Tab 状态，避免旧账号签到口令和页面内容串到新账号。
    val stateKey = view.user.id
    // Starts at Home. Because stateKey is passed as an input, switching to another user id throws
    // away the saved value and starts again from the initializer.
    val selectedTab = rememberSaveable(stateKey) { mutableStateOf(AuthenticatedTab.Home) }
    // Null until a value is written. In this file it is written only by the check-in page's
    // consumed callback, which stores the normalized form of the token it reports.
    val pendingCheckInToken = rememberSaveable(stateKey) { mutableStateOf<String?>(null) }
    // 页面内可主动隐藏底部导航。
    val globalNavigationVisible = rememberSaveable(stateKey) { mutableStateOf(true) }
    // One lambda instance per user, shared by all three pages, so each gets the same callback. Any
    // page calling it with false hides the whole bottom bar.
    val updateGlobalNavigationVisibility = remember(stateKey) { { visible: Boolean -> globalNavigationVisible.value = visible } }

    // The bar goes in the bottomBar slot. Each page applies the scaffold's contentPadding itself
    // and is passed bottomContentPadding = 0.dp.
    TiduanEdgeToEdgeScaffold(
        modifier = modifier,
        bottomBar = {
            AuthenticatedBottomNavigationBar(
                selectedTab = selectedTab.value,
                isVisible = globalNavigationVisible.value,
                onTabSelected = remember(globalNavigationVisible, selectedTab) { { tab ->
                    globalNavigationVisible.value = true
                    // Visibility is forced back to true before the tab changes. Without this, a
                    // tab chosen after a page hid the bar would open with no bar to leave it.
                    selectedTab.value = tab
                } },
            )
        },
    ) { contentPadding ->
        // Compose key 确保重新登录后使用全新的页面状态树。
        androidx.compose.runtime.key(stateKey) {
            // Only the selected page is composed. Leaving a tab removes its page from composition,
            // so state remembered inside that page is dropped and rebuilt when the tab is opened
            // again.
            when (selectedTab.value) {
                AuthenticatedTab.Home -> TiduanHomeScreen(
                    modifier = Modifier.fillMaxSize().padding(contentPadding),
                    bottomContentPadding = 0.dp,
                    onGlobalNavigationVisibilityChange = updateGlobalNavigationVisibility,
                )
                // The only page that gets the user's display name and the pending token; it
                // reports back through onRequestedTokenConsumed.
                AuthenticatedTab.CheckIn -> TeamCheckInScreen(
                    currentUserId = stateKey,
                    currentUserName = view.user.name,
                    modifier = Modifier.fillMaxSize().padding(contentPadding),
                    bottomContentPadding = 0.dp,
                    requestedToken = pendingCheckInToken.value,
                    onRequestedTokenConsumed = remember(pendingCheckInToken) { { token -> pendingCheckInToken.value = TeamCheckInLandingPageToken.normalize(token) } },
                    onGlobalNavigationVisibilityChange = updateGlobalNavigationVisibility,
                )
                // Goes through a thin wrapper rather than calling ProfileScreen directly.
                AuthenticatedTab.Profile -> ProfileTabScreen(
                    currentUserId = stateKey,
                    modifier = Modifier.fillMaxSize().padding(contentPadding),
                    bottomContentPadding = 0.dp,
                    onGlobalNavigationVisibilityChange = updateGlobalNavigationVisibility,
                )
            }
        }
    }
}

@Composable
private fun ProfileTabScreen(
    currentUserId: String,
    modifier: Modifier = Modifier,
    bottomContentPadding: Dp = 0.dp,
    onGlobalNavigationVisibilityChange: (Boolean) -> Unit = {},
) {
    // Passes every argument through unchanged, only appending fillMaxSize to the caller's
    // modifier.
    ProfileScreen(
        currentUserId = currentUserId,
        modifier = modifier.fillMaxSize(),
        bottomContentPadding = bottomContentPadding,
        onGlobalNavigationVisibilityChange = onGlobalNavigationVisibilityChange,
    )
}

/**
 * Draws a full-width card with a top divider and a row of items centred with 8.dp gaps. The row
 * height comes from the design token; the system navigation inset is added below it.
 */
@Composable
private fun AuthenticatedBottomNavigationBar(
    selectedTab: AuthenticatedTab,
    isVisible: Boolean,
    onTabSelected: (AuthenticatedTab) -> Unit,
) {
    // Returning early also skips the inset spacer, so a hidden bar takes no height at all, not
    // even for the system navigation area.
    if (!isVisible) {
        Spacer(modifier = Modifier.height(0.dp))
        return
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = TiduanSemanticColor.surfaceCard,
        shadowElevation = 0.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A 1.dp line in the lighter surface colour separates page content from the bar.
            HorizontalDivider(thickness = 1.dp, color = TiduanSemanticColor.surfaceLight)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TiduanComponentToken.GlobalNavigationBar.height),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 根据枚举顺序生成底部导航项，保持首页、签到和个人中心排序一致。
                AuthenticatedTab.entries.forEach { tab ->
                    AuthenticatedBottomNavigationItem(
                        tab = tab,
                        selected = selectedTab == tab,
                        onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } },
                    )
                }
            }
            // Adds the system navigation bar inset under the items. The card colour reaches the
            // screen edge while the items stay clear of system buttons or the gesture area.
            Spacer(
                modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars),
            )
        }
    }
}

/**
 * Each item is a fixed 68.dp by 50.dp touch target. The whole box is clickable with indication set
 * to null, so a press draws no ripple; the only feedback is the colour change after selection.
 */
@Composable
private fun AuthenticatedBottomNavigationItem(
    tab: AuthenticatedTab,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // 选中 Tab 使用高亮色，未选中 Tab 使用主文字色，保持图标和标签语义一致。
    val itemColor = if (selected) {
        TiduanSemanticColor.highlight
    } else {
        TiduanSemanticColor.textPrimary
    }
    Box(
        modifier = Modifier
            .width(68.dp)
            .height(50.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
    ) {
        // 图标和标签垂直居中，顶部留 4.dp、底部留 3.dp。
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 4.dp, bottom = 3.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // contentDescription is null, so the text label below is the item's only text.
            Icon(
                imageVector = tab.icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = itemColor,
            )
            Text(
                text = stringResource(tab.labelRes),
                color = itemColor,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
