/*
 * Renders a two-step profile setup screen whose content comes from
 * `ProfileSetupViewModel.uiState`: first a nickname field, then gender and grade choices. The
 * screen holds no profile data of its own; every edit, selection, back press and primary-button
 * press is forwarded to a model method, and the next emitted state decides what is drawn. Leaving
 * the screen is blocked while a save or sign-out is running, and the bottom action button is
 * locked while `isPrimaryActionWorking` is set. The private composables below only draw the state
 * and forward clicks.
 */
package com.elberia.tiduan.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.design.TiduanAppBackground
import com.elberia.tiduan.core.design.TiduanBottomActionBar
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanRadius
import com.elberia.tiduan.core.design.TiduanSemanticColor

/**
 * `collectAsStateWithLifecycle` stops collecting when the lifecycle falls below its active state,
 * so this screen recomposes from one state snapshot at a time and not while it is in the
 * background.
 */
@Composable
fun ProfileSetupScreen(
    modifier: Modifier = Modifier,
    model: ProfileSetupViewModel = hiltViewModel(),
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    // A single flag gates both exit paths, the system back press and the top bar button, so
    // neither can leave the screen mid-save or mid-sign-out.
    val canExit = !state.isSaving && !state.isSigningOut

    // When canExit is false, this handler consumes back presses and does nothing.
    BackHandler(enabled = true, onBack = { if (canExit) model.handleBack() })

    TiduanAppBackground(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize()) {
            ProfileSetupTopBar(
                enabled = canExit,
                onBack = model::handleBack,
            )
            // `weight(1f)` gives this scrolling column only the height left between the top bar
            // and the bottom action bar, which keeps the action bar pinned. The indication-free
            // `clickable` lets a tap on empty space clear focus and close the keyboard without
            // drawing a ripple.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { focusManager.clearFocus() }
                    .padding(horizontal = 24.dp)
                    .padding(top = 38.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                ProfileSetupHeader(title = state.title)
                if (state.step == ProfileSetupStep.Nickname) {
                    // The nickname field is disabled only while signing out, not while saving,
                    // whereas the details step below is disabled only while saving.
                    ProfileSetupNicknameStep(
                        name = state.nickname,
                        enabled = !state.isSigningOut,
                        onNameChange = model::updateNickname,
                        onSubmit = {
                            focusManager.clearFocus()
                            model.goToDetailsStep()
                        },
                    )
                } else {
                    ProfileSetupDetailsStep(
                        gender = state.selectedGender,
                        selectedGradeId = state.selectedEducationGradeId,
                        list = state.educationGrades,
                        isLoadingEducationGrades = state.isLoadingGrades,
                        enabled = !state.isSaving,
                        onGenderClick = model::selectGender,
                        onGradeClick = model::selectEducationGrade,
                    )
                }

                // The error text sits below whichever step is showing, so one `errorMessage` slot
                // serves both steps.
                state.errorMessage?.let { message ->
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = TiduanSemanticColor.error,
                    )
                }

                // Because the column uses `spacedBy(28.dp)`, this spacer adds 28dp of gap plus its
                // own 160dp, so the nickname step gets 188dp of extra scroll room above the 28dp
                // bottom padding.
                if (state.step == ProfileSetupStep.Nickname) Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                )
            }
            // Focus is cleared before `primaryAction` so the keyboard closes first. `enabled` and
            // `showLoadingIndicator` are opposite readings of the same flag, so the button cannot
            // be pressed again while it shows the spinner.
            TiduanBottomActionBar(
                title = state.primaryActionTitle,
                onActionClick = {
                    focusManager.clearFocus()
                    model.primaryAction()
                },
                enabled = state.isPrimaryActionWorking.not(),
                showLoadingIndicator = state.isPrimaryActionWorking,
            )
        }
    }
}

/**
 * The bar's total height is the status bar inset plus a 52dp content row. For example, a 24dp
 * status bar gives 76dp. The inner 52dp box is bottom-aligned so the back button and title sit
 * below the status bar.
 */
@Composable
private fun ProfileSetupTopBar(
    enabled: Boolean,
    onBack: () -> Unit,
) {
    val density = LocalDensity.current
    // `WindowInsets.getTop` returns pixels, so the value is converted to dp with the current
    // density before it is added to 52.dp.
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val topBarHeight = statusBarHeight + 52.dp

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(topBarHeight),
    ) {
        Box(
            modifier = Modifier
                .align(alignment = Alignment.BottomCenter)
                .fillMaxWidth()
                .height(height = 52.dp),
        ) {
            // `enabled` carries `canExit`, so the button greys out and ignores taps during a save
            // or sign-out, just like the system back press.
            TiduanNavigationBackButton(
                onClick = onBack,
                modifier = Modifier
                    .align(alignment = Alignment.CenterStart)
                    .padding(start = 10.dp),
                enabled = enabled,
            )
            Text(
                text = "设置个人信息",
                modifier = Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = TiduanSemanticColor.textPrimary,
            )
        }
    }
}

@Composable
private fun ProfileSetupHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        color = TiduanSemanticColor.textPrimary,
    )
}

/**
 * The text field and the surrounding `Surface` share one `MutableInteractionSource`, so the border
 * can react to the field's focus state.
 */
@Composable
private fun ProfileSetupNicknameStep(
    enabled: Boolean,
    name: String,
    onNameChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp),
        shape = RoundedCornerShape(TiduanRadius.large),
        color = TiduanSemanticColor.surfaceCard,
        border = BorderStroke(
            width = 1.2.dp,
            color = if (focused) {
                TiduanSemanticColor.textPrimary
            } else {
                TiduanSemanticColor.borderSubtle.copy(alpha = 0.55f)
            },
        ),
    ) {
        // `singleLine` together with `ImeAction.Next` makes the keyboard's Next key call
        // `onSubmit`, which clears focus and moves on to the details step.
        BasicTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            enabled = enabled,
            singleLine = true,
            interactionSource = interactionSource,
            textStyle = MaterialTheme.typography.titleLarge.copy(
                color = TiduanSemanticColor.textPrimary,
                fontWeight = FontWeight.SemiBold,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(
                onNext = { onSubmit() },
            ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn only while the name is empty. It is placed before
                    // `innerTextField` in the same `Box`, so the real text field draws on top of
                    // it.
                    if (name.isEmpty()) {
                        Text(
                            text = "昵称",
                            style = MaterialTheme.typography.titleLarge,
                            color = TiduanSemanticColor.textSecondary,
                        )
                    }
                    innerTextField()
                }
            },
        )
    }
}

/**
 * The details step draws the gender cards and the grade picker. `enabled` applies to both, so the
 * cards and grade buttons lock together during a save.
 */
@Composable
private fun ProfileSetupDetailsStep(
    list: List<EducationGradeView>,
    enabled: Boolean,
    isLoadingEducationGrades: Boolean,
    gender: UserGender,
    selectedGradeId: String?,
    onGenderClick: (UserGender) -> Unit,
    onGradeClick: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the female and male cards are offered here. The `unknown` branches in the card
            // are never reached from this row, and a current value of `unknown` leaves both cards
            // unselected.
            listOf(UserGender.female, UserGender.male).forEach { item ->
                ProfileSetupGenderCard(
                    gender = item,
                    isSelected = gender == item,
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                    onClick = { onGenderClick(item) },
                )
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = "选择年级",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = TiduanSemanticColor.textPrimary,
            )
            // The spinner replaces the grid only when grades are loading and none are present yet.
            // A reload with existing grades keeps the grid visible, and an empty list that is not
            // loading renders an empty grid.
            if (isLoadingEducationGrades && list.isEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = TiduanSemanticColor.tint,
                    )
                    Text(
                        text = "正在加载年级",
                        modifier = Modifier.padding(start = 10.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = TiduanSemanticColor.textSecondary,
                    )
                }
            } else {
                ProfileSetupGradeGrid(
                    list = list,
                    selectedGradeId = selectedGradeId,
                    enabled = enabled,
                    onGradeClick = onGradeClick,
                )
            }
        }
    }
}

/**
 * Colour, label and symbol are each derived by an exhaustive `when` over `UserGender`, so adding a
 * new gender value forces updates here. Selection is shown only by a 2dp border in the card's
 * tint; disabled cards fade to 48% alpha but still draw.
 */
@Composable
private fun ProfileSetupGenderCard(
    gender: UserGender,
    enabled: Boolean,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val tint = when (gender) {
        UserGender.female -> TiduanPalette.pinkRed
        UserGender.male -> TiduanPalette.blue
        UserGender.unknown -> TiduanSemanticColor.textSecondary
    }
    val label = when (gender) {
        UserGender.female -> "女生"
        UserGender.male -> "男生"
        UserGender.unknown -> "未知"
    }
    val symbol = when (gender) {
        UserGender.female -> "♀"
        UserGender.male -> "♂"
        UserGender.unknown -> "?"
    }

    Surface(
        modifier = modifier
            .height(64.dp)
            .alpha(if (enabled) 1f else 0.48f)
            .semantics { contentDescription = if (isSelected) "$label，已选择" else "$label，未选择" }
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(TiduanRadius.large),
        color = TiduanSemanticColor.surfaceCard,
        border = if (isSelected) BorderStroke(2.dp, tint) else null,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = symbol,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = tint,
            )
            Text(
                text = label,
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = tint,
            )
        }
    }
}

/**
 * Grades are laid out in rows of three. The last row is padded with weighted spacers so its
 * buttons keep a one-third width. For example, 7 grades give rows of 3, 3 and 1, and the last row
 * gets 2 spacers.
 */
@Composable
private fun ProfileSetupGradeGrid(
    list: List<EducationGradeView>,
    enabled: Boolean,
    selectedGradeId: String?,
    onGradeClick: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        list.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { grade ->
                    ProfileSetupGradeButton(
                        view = grade,
                        selected = selectedGradeId == grade.id,
                        enabled = enabled,
                        modifier = Modifier.weight(1f),
                        onClick = { onGradeClick(grade.id) },
                    )
                }
                repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Each grade button is one weighted cell of a grid row. It reports only its own id through
 * `onClick`, leaving the selection rule to the model.
 */
@Composable
private fun ProfileSetupGradeButton(
    view: EducationGradeView,
    enabled: Boolean,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.48f)
            .semantics { contentDescription = if (selected) "${view.name}，已选择" else "${view.name}，未选择" }
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(TiduanRadius.large),
        color = if (selected) TiduanSemanticColor.surfaceCard else MaterialTheme.colorScheme.surfaceVariant,
        border = if (selected) BorderStroke(1.6.dp, TiduanSemanticColor.highlight) else null,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = gradeDisplayName(view),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = if (selected) TiduanSemanticColor.textPrimary else TiduanSemanticColor.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * This function only affects the visible label. The accessibility description above reads
 * `view.name` directly, so changing this mapping would not change what screen readers announce.
 */
private fun gradeDisplayName(grade: EducationGradeView): String = grade.name
