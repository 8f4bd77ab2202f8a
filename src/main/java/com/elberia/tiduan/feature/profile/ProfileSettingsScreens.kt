/*
 * Builds the Compose screens of the profile settings area: the main settings list, profile
 * editing, linked accounts, storage, about and account deletion. Plain functions first turn
 * ProfileUiState, ProfileCacheState or fixed text into presentation objects, and the composables
 * then draw those objects and route taps to callbacks supplied by the caller. Local remembered
 * state only decides which dialog or sheet is open. Saving, binding, unlinking and cleanup run in
 * the callbacks, and their progress returns through flags in uiState such as savingField,
 * isPhoneWorking or isWorking, which disable rows and show spinners. Every screen is laid out by
 * SimpleTopPage and draws its list entries with ProfileSettingsRow.
 */
package com.elberia.tiduan.feature.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Wc
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.auth.AuthLinkedAccountView
import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.cache.TiduanCachePreferences
import com.elberia.tiduan.feature.onboarding.PrivacyDocument
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A settings page: a top bar with the back button and a scrolling column of cards.
 */
@Composable
internal fun SimpleTopPage(
    title: String,
    onBack: () -> Unit,
    navigationIcon: @Composable () -> Unit = { TiduanNavigationBackButton(onClick = onBack) },
    content: @Composable ColumnScope.() -> Unit,
) {
    // Outer column holds the fixed top bar, so only the inner column below scrolls.
    Column(modifier = Modifier.fillMaxSize().padding(0.dp)) {
        // The default navigationIcon is built from onBack, so a caller passing only onBack still
        // gets a working back button.
        TiduanTopNavigationBar(title = title, navigationIcon = navigationIcon)
        // The content lambda runs in ColumnScope, so callers can place cards directly, and they
        // get 12.dp spacing between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * One tappable settings line: icon, title that takes the remaining width, then an optional value,
 * spinner and action text in that order from the trailing end.
 */
@Composable
private fun ProfileSettingsRow(
    icon: ImageVector,
    title: String,
    onClick: (() -> Unit)?,
    value: String? = null,
    destructive: Boolean = false,
    enabled: Boolean = true,
    isWorking: Boolean = false,
    actionTitle: String? = null,
) {
    // The row is clickable only when it is enabled and has an onClick. A null onClick gives a
    // display-only row, which is how account rows without an action are drawn. Disabled rows keep
    // their colours, so only the missing tap response and the spinner show the disabled state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled && onClick != null) { onClick?.invoke() }
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only destructive rows change colour, and the icon and title share it. The value and
        // action text keep their own colours.
        val color = if (destructive) TiduanSemanticColor.error else TiduanSemanticColor.textPrimary
        Icon(icon, contentDescription = null, tint = color)
        // weight(1f) pushes the value, spinner and action text against the trailing edge however
        // long the title is.
        Text(title, color = color, modifier = Modifier.weight(1f))
        value?.let { Text(it, color = TiduanSemanticColor.textSecondary, style = MaterialTheme.typography.bodyMedium) }
        // The spinner is added next to the value, not in place of it, so a row being saved still
        // shows its current value.
        if (isWorking) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        }
        // Drawn as link-coloured text, not as a separate button, so a tap anywhere on the row
        // triggers the row's onClick.
        actionTitle?.let { Text(it, color = TiduanSemanticColor.link, style = MaterialTheme.typography.bodyMedium) }
    }
}

// Settings

internal fun profileSettingsMainRows(isSigningOut: Boolean): List<ProfileSettingsMainRowPresentation> = listOf(
    ProfileSettingsMainRowPresentation(action = ProfileSettingsMainRowAction.Profile, icon = ProfileSettingsRowIcon.Profile, title = "个人资料"),
    ProfileSettingsMainRowPresentation(action = ProfileSettingsMainRowAction.Account, icon = ProfileSettingsRowIcon.Account, title = "账号与安全"),
    ProfileSettingsMainRowPresentation(action = ProfileSettingsMainRowAction.Cache, icon = ProfileSettingsRowIcon.Cache, title = "存储空间"),
    ProfileSettingsMainRowPresentation(action = ProfileSettingsMainRowAction.About, icon = ProfileSettingsRowIcon.About, title = "关于"),
    ProfileSettingsMainRowPresentation(
        action = ProfileSettingsMainRowAction.SignOut,
        destructive = true,
        enabled = !isSigningOut,
        icon = ProfileSettingsRowIcon.SignOut,
        title = "退出登录",
    ),
)

/**
 * Fixed texts for the sign-out dialog. The title and the confirm button share the same wording.
 */
internal fun signOutConfirmationPresentation(): SignOutConfirmationPresentation = SignOutConfirmationPresentation(
    title = "退出登录",
    message = "退出后需要重新登录才能查看和提交记录。",
    confirmTitle = "退出登录",
    cancelTitle = "取消",
)

/**
 * Maps the platform-neutral row icon enum to a Material icon. The when is exhaustive, so adding an
 * enum value forces a mapping here.
 */
private fun ProfileSettingsRowIcon.toImageVector(): ImageVector = when (this) {
    ProfileSettingsRowIcon.Profile -> Icons.Outlined.Person
    ProfileSettingsRowIcon.Account -> Icons.Outlined.Security
    ProfileSettingsRowIcon.Cache -> Icons.Outlined.Storage
    ProfileSettingsRowIcon.About -> Icons.Outlined.Info
    ProfileSettingsRowIcon.SignOut -> Icons.AutoMirrored.Outlined.Logout
}

/**
 * Top-level settings list. Four rows navigate through callbacks, and the sign-out row opens a
 * confirmation first instead of calling onSignOut directly.
 */
@Composable
internal fun SettingsScreen(
    uiState: ProfileUiState,
    onBack: () -> Unit,
    onOpenProfileSettings: () -> Unit,
    onOpenAccountSettings: () -> Unit,
    onOpenCacheSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onSignOut: () -> Unit,
) {
    // rememberSaveable keeps the confirmation open across configuration changes.
    var showSignOutConfirmation by rememberSaveable { mutableStateOf(false) }
    SimpleTopPage(title = "设置", onBack = onBack) {
        TiduanCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            // The rows are rebuilt on each recomposition from isSigningOut, so the sign-out row
            // turns disabled as soon as the flag is set.
            profileSettingsMainRows(uiState.operations.isSigningOut).forEach { row ->
                ProfileSettingsRow(
                    icon = row.icon.toImageVector(),
                    title = row.title,
                    destructive = row.destructive,
                    enabled = row.enabled,
                    isWorking = row.action == ProfileSettingsMainRowAction.SignOut && uiState.operations.isSigningOut,
                    onClick = {
                        when (row.action) {
                            // Each action maps to exactly one callback, and the when is exhaustive
                            // over ProfileSettingsMainRowAction.
                            ProfileSettingsMainRowAction.Profile -> onOpenProfileSettings()
                            ProfileSettingsMainRowAction.Account -> onOpenAccountSettings()
                            ProfileSettingsMainRowAction.Cache -> onOpenCacheSettings()
                            ProfileSettingsMainRowAction.About -> onOpenAbout()
                            // Sign-out only raises the local flag. onSignOut runs later, from the
                            // dialog's confirm button.
                            ProfileSettingsMainRowAction.SignOut -> showSignOutConfirmation = true
                        }
                    },
                )
            }
        }
    }
    // The dialog sits outside SimpleTopPage so it is not part of the scrolling column.
    if (showSignOutConfirmation) {
        val presentation = signOutConfirmationPresentation()
        // The flag is cleared before onSignOut is called, so the dialog is gone even if the
        // sign-out callback leaves this screen.
        TiduanConfirmationDialog(
            title = presentation.title,
            message = presentation.message,
            confirmText = presentation.confirmTitle,
            cancelText = presentation.cancelTitle,
            onConfirm = {
                showSignOutConfirmation = false
                onSignOut()
            },
            onDismiss = { showSignOutConfirmation = false },
            confirmVariant = TiduanActionButtonVariant.Secondary,
        )
    }
}

// Profile settings

internal fun profileSettingsEditableRows(uiState: ProfileUiState): List<ProfileSettingsEditableRowPresentation> {
    // Without a session there is nothing to edit, and the screen draws an empty card.
    val user = uiState.session?.user ?: return emptyList()
    return listOf(
        ProfileSettingsEditableRowPresentation(ProfileSavingField.Avatar, ProfileSettingsEditableRowIcon.Avatar, "person.crop.circle", ProfileSettingsEditPresentation.PhotoPicker, "头像", null),
        ProfileSettingsEditableRowPresentation(ProfileSavingField.Name, ProfileSettingsEditableRowIcon.Name, "textformat", ProfileSettingsEditPresentation.Sheet, "昵称", user.name),
        ProfileSettingsEditableRowPresentation(ProfileSavingField.Gender, ProfileSettingsEditableRowIcon.Gender, "person.2", ProfileSettingsEditPresentation.ActionSheet, "性别", user.gender.displayName()),
        ProfileSettingsEditableRowPresentation(ProfileSavingField.EducationGrade, ProfileSettingsEditableRowIcon.EducationGrade, "graduationcap", ProfileSettingsEditPresentation.Sheet, "年级", user.educationGrade.name),
    )
}

/**
 * The when is exhaustive over the editable-row icon enum, so each field has a Material icon.
 */
private fun ProfileSettingsEditableRowIcon.toImageVector(): ImageVector = when (this) {
    ProfileSettingsEditableRowIcon.Avatar -> Icons.Outlined.AccountCircle
    ProfileSettingsEditableRowIcon.EducationGrade -> Icons.Outlined.School
    ProfileSettingsEditableRowIcon.Gender -> Icons.Outlined.Wc
    ProfileSettingsEditableRowIcon.Name -> Icons.Outlined.Person
}

/**
 * The nickname follows the same rules as profile setup; the rule's message is the one error shown.
 */
internal fun profileNameEditValidation(rawName: String): ProfileNameEditValidationResult = try {
    // On success the row holds whatever validatedName returns and no message. The dialog then
    // saves that value as trimmedName.
    ProfileNameEditValidationResult(ProfileSetupNicknameRules.validatedName(rawName), null)
} catch (error: ProfileSetupNicknameValidationError) {
    // On a rule failure the raw input is trimmed only for the returned record, and the exception's
    // message becomes the single error. An input of "  ab " therefore yields trimmedName "ab"
    // together with the rule's message.
    ProfileNameEditValidationResult(rawName.trim(), error.message)
}

/**
 * A null validation, which means no save has been attempted since the last edit, gives an empty
 * error list, so no error text is drawn.
 */
internal fun profileNameEditPresentation(validation: ProfileNameEditValidationResult?): ProfileNameEditPresentation =
    ProfileNameEditPresentation(
        title = "修改昵称",
        fieldLabel = "昵称",
        cancelTitle = "取消",
        saveTitle = "保存",
        errorMessages = listOfNotNull(validation?.errorMessage),
    )

/**
 * Always offers exactly two options, male then female, whatever the current value is.
 */
internal fun genderSelectionPresentation(selected: UserGender): GenderSelectionPresentation = GenderSelectionPresentation(
    title = "选择性别",
    options = listOf(UserGender.male, UserGender.female).map {
        // showsIcon marks the current gender, and ProfileSelectionOption draws it as the selected
        // radio button. A gender other than the two listed leaves both unselected.
        GenderSelectionOptionPresentation(gender = it, title = it.displayName(), showsIcon = it == selected)
    },
    cancelTitle = "取消",
)

/**
 * Groups the grades by stage and orders both levels for the grade picker. For example, grades of a
 * stage with stageOrder 2 come after those of a stage with stageOrder 1 even when the server lists
 * them first, and inside a stage the grades are sorted by gradeOrder. showLoading is true only
 * while loading with no grades, so a reload that already has grades shows them and not the loading
 * text.
 */
internal fun educationGradeSelectionPresentation(
    grades: List<EducationGradeView>,
    selectedGradeId: String,
    isLoading: Boolean,
): EducationGradeSelectionPresentation = EducationGradeSelectionPresentation(
    title = "选择年级",
    cancelTitle = "取消",
    loadingTitle = "正在加载年级",
    emptyTitle = "暂无可选年级",
    showLoading = isLoading && grades.isEmpty(),
    stageGroups = grades.groupBy { it.stage }.map { (stage, stageGrades) ->
        EducationGradeSelectionStagePresentation(
            stage = stage,
            stageName = stageGrades.first().stageName,
            stageOrder = stageGrades.first().stageOrder,
            grades = stageGrades.sortedBy { it.gradeOrder }.map {
                // A grade is selected when its id equals the user's current grade id. An id that
                // is not in the list leaves every option unselected.
                EducationGradeSelectionGradePresentation(it.id, it.code, it.name, it.gradeOrder, it.id == selectedGradeId)
            },
        )
    }.sortedBy { it.stageOrder },
)

/**
 * Decodes the picked image, scales its longer side down to [maxSide] pixels and encodes it as JPEG.
 */
internal fun profileAvatarJPEGData(imageBytes: ByteArray, maxSide: Int = 1024, maxBytes: Int = 5 * 1024 * 1024): ByteArray {
    // A null from decodeByteArray, meaning bytes that are not a decodable image, becomes
    // InvalidImage so the caller can show its message.
    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: throw AvatarJPEGPreparationError.InvalidImage
    // The scale is taken from the longer side. A 4000×3000 image gives 1024/4000 = 0.256 and is
    // resized to 1024×768, while an 800×600 image gives 1.28 and is kept as it is.
    val scale = maxSide.toFloat() / maxOf(bitmap.width, bitmap.height)
    val scaled = if (scale < 1f) {
        // Each side is floored to an Int and then raised to at least 1. A 10000×5 image would
        // otherwise round its height 5 × 0.1024 = 0.512 down to 0.
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    } else {
        bitmap
    }
    val output = ByteArrayOutputStream()
    // Images already within maxSide are still re-encoded as JPEG at quality 85, so every upload
    // has the same format.
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, output)
    val data = output.toByteArray()
    // The size limit is checked on the encoded JPEG, not on the picked file. By default that is 5
    // × 1024 × 1024 = 5,242,880 bytes.
    if (data.size > maxBytes) throw AvatarJPEGPreparationError.ImageTooLarge
    return data
}

/**
 * Exhaustive over both preparation errors. ProfileSettingsScreen reuses the InvalidImage wording
 * for any other failure.
 */
internal fun AvatarJPEGPreparationError.userFacingMessage(): String = when (this) {
    AvatarJPEGPreparationError.InvalidImage -> "无法读取所选图片，请换一张图片。"
    AvatarJPEGPreparationError.ImageTooLarge -> "图片太大，请换一张较小的图片。"
}

/**
 * Profile editing screen. The avatar goes through the system photo picker and JPEG preparation,
 * and the name, gender and grade open dialogs. Each save sends the full profile (name, gender,
 * grade id) with one value changed, plus the field being saved, so the caller can tell which row
 * should show progress.
 */
@Composable
internal fun ProfileSettingsScreen(
    uiState: ProfileUiState,
    onBack: () -> Unit,
    onLoadEducationGrades: () -> Unit,
    onSaveProfile: (String, UserGender, String, ProfileSavingField) -> Unit,
    onSaveAvatar: (ByteArray) -> Unit,
    onAvatarPreparationError: (String) -> Unit,
) {
    // Leaving early while there is no session skips all remembered state, so nothing can be edited
    // until a session exists.
    val session = uiState.session ?: return
    val user = session.user
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the open dialog across configuration changes. null means no dialog is
    // shown.
    var editingField by rememberSaveable { mutableStateOf<ProfileSavingField?>(null) }
    // A null uri means the user closed the picker without choosing, and nothing happens.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // rememberCoroutineScope ties the work to this screen's composition, so leaving the screen
        // cancels preparation that is still running.
        scope.launch {
            // Reading the stream and decoding, scaling and encoding the image happen on the IO
            // dispatcher. The callbacks below run back on the scope's own dispatcher.
            val result = withContext(Dispatchers.IO) {
                // runCatching gathers every failure, including a null stream from openInputStream,
                // into one Result, so the picker callback never throws.
                runCatching {
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw AvatarJPEGPreparationError.InvalidImage
                    profileAvatarJPEGData(bytes)
                }
            }
            // On success the JPEG bytes go to onSaveAvatar. Any failure becomes one user-facing
            // message, and exceptions other than AvatarJPEGPreparationError fall back to the
            // invalid-image text.
            result
                .onSuccess(onSaveAvatar)
                .onFailure { error ->
                    onAvatarPreparationError(
                        (error as? AvatarJPEGPreparationError)?.userFacingMessage() ?: "无法读取所选图片，请换一张图片。",
                    )
                }
        }
    }
    // The avatar row draws the session's avatar in front of its settings row. The other rows draw
    // only the settings row.
    SimpleTopPage(title = "个人资料", onBack = onBack) {
        TiduanCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            profileSettingsEditableRows(uiState).forEach { row ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the Avatar field gets the 40-size avatar picture.
                    if (row.field == ProfileSavingField.Avatar) {
                        ProfileAvatar(session, 40)
                    }
                    // While any field is saving, every row is disabled, and only the row whose
                    // field matches savingField shows the spinner.
                    ProfileSettingsRow(
                        icon = row.icon.toImageVector(),
                        title = row.title,
                        value = row.value,
                        enabled = uiState.operations.savingField == null,
                        isWorking = uiState.operations.savingField == row.field,
                        onClick = {
                            when (row.presentation) {
                                // The request is limited to images, so the preparation step only
                                // has to handle image bytes.
                                ProfileSettingsEditPresentation.PhotoPicker -> avatarPicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                                // Sheet and ActionSheet both open the in-screen dialog chosen by
                                // editingField below.
                                ProfileSettingsEditPresentation.Sheet,
                                ProfileSettingsEditPresentation.ActionSheet -> editingField = row.field
                            }
                        },
                    )
                }
            }
        }
    }
    // The dialog is picked from editingField. Each branch clears editingField before saving, so
    // the dialog closes at once and progress shows on the row instead.
    when (editingField) {
        // The name dialog starts from the saved name. Gender and grade id are taken unchanged from
        // the current user.
        ProfileSavingField.Name -> ProfileNameEditDialog(
            initialName = user.name,
            onDismiss = { editingField = null },
            onSave = { name ->
                editingField = null
                onSaveProfile(name, user.gender, user.educationGrade.id, ProfileSavingField.Name)
            },
        )
        // Tapping an option saves at once; the dialog has no separate confirm button.
        ProfileSavingField.Gender -> {
            val presentation = genderSelectionPresentation(user.gender)
            ProfileSelectionDialog(
                title = presentation.title,
                cancelTitle = presentation.cancelTitle,
                onDismiss = { editingField = null },
            ) {
                presentation.options.forEach { option ->
                    ProfileSelectionOption(option.title, option.showsIcon) {
                        editingField = null
                        // Choosing the current gender again still calls onSaveProfile.
                        onSaveProfile(user.name, option.gender, user.educationGrade.id, ProfileSavingField.Gender)
                    }
                }
            }
        }
        // The grade picker loads its list lazily the first time it is opened.
        ProfileSavingField.EducationGrade -> {
            // Keyed on Unit, the effect runs each time this branch enters composition, not on
            // every recomposition. It asks for grades only when none are loaded, so reopening the
            // dialog reuses the loaded list.
            LaunchedEffect(Unit) {
                if (uiState.operations.educationGrades.isEmpty()) onLoadEducationGrades()
            }
            val presentation = educationGradeSelectionPresentation(
                uiState.operations.educationGrades,
                user.educationGrade.id,
                uiState.operations.isLoadingEducationGrades,
            )
            // The dialog stays open while grades are loading and recomposes with the list once
            // uiState carries it.
            ProfileSelectionDialog(
                title = presentation.title,
                cancelTitle = presentation.cancelTitle,
                onDismiss = { editingField = null },
            ) {
                // Only the first matching branch is drawn, so the loading text hides the empty
                // text while the first load is running.
                when {
                    presentation.showLoading -> Text(presentation.loadingTitle, color = TiduanSemanticColor.textSecondary)
                    presentation.stageGroups.isEmpty() -> Text(presentation.emptyTitle, color = TiduanSemanticColor.textSecondary)
                }
                // When stageGroups is empty this loop draws nothing, which leaves only the status
                // text above.
                presentation.stageGroups.forEach { group ->
                    Text(group.stageName, style = MaterialTheme.typography.labelLarge, color = TiduanSemanticColor.textSecondary)
                    group.grades.forEach { grade ->
                        ProfileSelectionOption(grade.name, grade.selected) {
                            editingField = null
                            // The grade id is what gets saved; the grade name shown in the row
                            // comes from the user's grade after the save.
                            onSaveProfile(user.name, user.gender, grade.id, ProfileSavingField.EducationGrade)
                        }
                    }
                }
            }
        }
        // Avatar never sets editingField because it uses the photo picker, so it draws no dialog
        // here.
        ProfileSavingField.Avatar, null -> Unit
    }
}

/**
 * Nickname editor. The text is checked only when Save is pressed, and any error stays visible
 * until the next edit.
 */
@Composable
private fun ProfileNameEditDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Saveable, so typed text survives configuration changes. It starts from initialName each time
    // the dialog enters composition.
    var name by rememberSaveable { mutableStateOf(initialName) }
    // Plain remember, so a shown error is not restored after recreation. The user sees it again on
    // the next Save.
    var validation by remember { mutableStateOf<ProfileNameEditValidationResult?>(null) }
    // Derived on each recomposition, so the error list follows the current validation.
    val presentation = profileNameEditPresentation(validation)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(presentation.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each change clears the last validation, which removes the error as soon as the
                // user types.
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it
                        validation = null
                    },
                    label = { Text(presentation.fieldLabel) },
                    singleLine = true,
                )
                // At most one message is drawn, because the presentation builds its list from a
                // single nullable error.
                presentation.errorMessages.forEach { Text(it, color = TiduanSemanticColor.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val result = profileNameEditValidation(name)
                validation = result
                if (result.errorMessage == null) onSave(result.trimmedName)
            }) { Text(presentation.saveTitle) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(presentation.cancelTitle) } },
    )
}

/**
 * A dialog with only a cancel button. Options close it and act on their own, so confirmButton is
 * empty.
 */
@Composable
private fun ProfileSelectionDialog(
    title: String,
    cancelTitle: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The content column scrolls, so long grade lists stay reachable inside the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                content = content,
            )
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(cancelTitle) } },
    )
}

/**
 * A radio-styled option. The whole row and the radio button call the same onClick, so both tap
 * targets act alike.
 */
@Composable
private fun ProfileSelectionOption(title: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button reflects selected but has no state of its own. Tapping it runs onClick,
        // which closes the dialog in every use in this file.
        RadioButton(selected = selected, onClick = onClick)
        Text(title)
    }
}

// Account security

internal fun accountSettingsPresentation(rows: List<ProfileAccountRow>): AccountSettingsPresentation = AccountSettingsPresentation(
    accountRows = rows.map(::accountSettingsRowPresentation),
    deletionRow = AccountSettingsDeletionRowPresentation(AccountSettingsDeletionRowIcon.DeleteAccount, "注销账号"),
    title = "账号与安全",
)

/**
 * Builds one account row. The positional arguments are: action text (null gives no action), icon,
 * id, source row, subtitle and title. Missing rows use fixed ids, linked rows use the account id,
 * and the screen matches that id against workingLinkedAccountId.
 */
internal fun accountSettingsRowPresentation(row: ProfileAccountRow): AccountSettingsRowPresentation = when (row) {
    is ProfileAccountRow.Missing -> when (row.provider) {
        // Missing phone and WeChat accounts always offer binding and show the not-bound subtitle.
        MissingLinkedAccountProvider.Phone -> AccountSettingsRowPresentation("绑定", AccountSettingsRowIcon.Phone, "missing-phone", row, "未绑定", "手机号")
        MissingLinkedAccountProvider.WeChat -> AccountSettingsRowPresentation("绑定", AccountSettingsRowIcon.WeChat, "missing-wechat", row, "未绑定", "微信")
    }
    is ProfileAccountRow.Linked -> {
        // The provider string is lowercased with Locale.ROOT, so "WeChat" and "wechat" match alike
        // on any device locale.
        val account = row.account
        when (account.provider.lowercase(Locale.ROOT)) {
            "phone" -> AccountSettingsRowPresentation(
                "解绑",
                AccountSettingsRowIcon.Phone,
                account.id,
                row,
                account.phone?.e164Masked ?: "已绑定",
                "手机号",
            )
            "wechat" -> AccountSettingsRowPresentation(
                if (account.canUnlink) "解绑" else null,
                AccountSettingsRowIcon.WeChat,
                account.id,
                row,
                account.profile?.displayName?.takeIf { it.isNotBlank() } ?: "已绑定",
                "微信",
            )
            else -> AccountSettingsRowPresentation(
                if (account.canUnlink) "解绑" else null,
                AccountSettingsRowIcon.Account,
                account.id,
                row,
                account.email ?: account.profile?.displayName ?: "已绑定",
                when (account.provider.lowercase(Locale.ROOT)) {
                    "email" -> "邮箱"
                    "apple" -> "Apple"
                    else -> account.provider
                },
            )
        }
    }
}

/**
 * The Account icon, used for any provider other than phone and WeChat, is drawn as a mail icon.
 */
private fun AccountSettingsRowIcon.toImageVector(): ImageVector = when (this) {
    AccountSettingsRowIcon.Account -> Icons.Outlined.Mail
    AccountSettingsRowIcon.Phone -> Icons.Outlined.PhoneAndroid
    AccountSettingsRowIcon.WeChat -> Icons.Outlined.ChatBubbleOutline
}

/**
 * Fixed texts for the phone sheet. Bind mode has an input field and may show the takeover notice,
 * while Unbind shows the bound number already masked and sends the code to it.
 */
internal fun phoneVerificationSheetPresentation(phone: PhonePresentation): PhoneVerificationSheetPresentation = when (phone) {
    is PhonePresentation.Bind -> PhoneVerificationSheetPresentation(
        title = "绑定手机号",
        primaryActionTitle = "绑定",
        cancelTitle = "取消",
        phoneLabel = "手机号",
        codeLabel = "验证码",
        bindNotice = if (phone.showNotice) "如该手机号已绑定其他账号，验证后可选择改绑到当前账号。" else null,
        boundPhoneDisplay = "",
        codeFooter = "验证码将以短信发送到该手机号。",
    )
    is PhonePresentation.Unbind -> PhoneVerificationSheetPresentation(
        title = "解绑手机号",
        primaryActionTitle = "解绑",
        cancelTitle = "取消",
        phoneLabel = "手机号",
        codeLabel = "验证码",
        bindNotice = null,
        boundPhoneDisplay = phone.boundPhoneDisplay,
        codeFooter = "验证码将以短信发送到已绑定的手机号。",
    )
}

/**
 * Shows the conflicting number in its masked E.164 form, which the server supplies in
 * PhoneBindConflict.
 */
internal fun phoneTakeoverConfirmationPresentation(conflict: PhoneBindConflict): PhoneTakeoverConfirmationPresentation =
    PhoneTakeoverConfirmationPresentation(
        title = "手机号已绑定其他账号",
        message = "${conflict.phone.e164Masked} 已绑定到其他账号。继续后将从原账号解绑，并绑定到当前账号。",
        confirmTitle = "继续绑定",
        cancelTitle = "取消",
    )

/**
 * The provider title is inserted into both the title and the message.
 */
internal fun socialUnlinkConfirmationPresentation(title: String): SocialUnlinkConfirmationPresentation =
    SocialUnlinkConfirmationPresentation(
        title = "解绑$title",
        message = "解绑后将不能再用$title 登录当前账号。",
        confirmTitle = "解绑",
        cancelTitle = "取消",
    )

/**
 * Linked-account screen. Phone binding and unbinding go through a code-verification sheet, the
 * WeChat binding callback is called directly, other unlinks go through a confirmation, and a phone
 * conflict reported in uiState opens a takeover dialog.
 */
@Composable
internal fun AccountSecuritySettingsScreen(
    uiState: ProfileUiState,
    onBack: () -> Unit,
    onOpenAccountDeletion: () -> Unit,
    onSendPhoneBindCode: (String) -> Unit,
    onVerifyPhoneBind: (String, String) -> Unit,
    onConfirmPhoneBindTakeover: () -> Unit,
    onDismissPhoneConflict: () -> Unit,
    onSendPhoneUnbindCode: () -> Unit,
    onVerifyPhoneUnbind: (String) -> Unit,
    onBindWeChat: () -> Unit,
    onUnlinkSocialAccount: (AuthLinkedAccountView) -> Unit,
) {
    // Without a user the screen draws nothing and opens no dialog.
    val user = uiState.session?.user ?: return
    val presentation = accountSettingsPresentation(uiState.accountRows)
    // Which phone sheet is open; null means none.
    var phoneSheet by remember { mutableStateOf<PhonePresentation?>(null) }
    // The linked account waiting for unlink confirmation. Non-null shows the dialog.
    var unlinkRow by remember { mutableStateOf<AccountSettingsRowPresentation?>(null) }
    // A bound or unbound phone changes the linked account; the sheet closes once it has.
    val linkedPhoneId = user.linkedPhoneAccount?.id
    // Keyed on the id, this runs on the first composition and again whenever the linked phone
    // appears, changes or disappears.
    LaunchedEffect(linkedPhoneId) { phoneSheet = null }
    SimpleTopPage(title = presentation.title, onBack = onBack) {
        TiduanCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            // A row is busy when its provider's operation is running or its id matches
            // workingLinkedAccountId. For example, while a phone code is being sent, every phone
            // row shows the spinner and is disabled.
            presentation.accountRows.forEach { row ->
                val isWorking = when (row.icon) {
                    AccountSettingsRowIcon.Phone -> uiState.operations.isPhoneWorking
                    // Only the missing WeChat row reacts to isBindingWeChat, so a linked WeChat
                    // account being unlinked relies on the id check instead.
                    AccountSettingsRowIcon.WeChat -> row.source is ProfileAccountRow.Missing && uiState.operations.isBindingWeChat
                    AccountSettingsRowIcon.Account -> false
                } || uiState.operations.workingLinkedAccountId == row.id
                ProfileSettingsRow(
                    icon = row.icon.toImageVector(),
                    title = row.title,
                    value = row.subtitle,
                    actionTitle = row.actionTitle,
                    isWorking = isWorking,
                    enabled = !isWorking,
                    onClick = row.actionTitle?.let {
                        {
                            // A click handler exists only when the row has an action title. The
                            // dispatch below depends on whether the account is missing or linked.
                            when (val source = row.source) {
                                is ProfileAccountRow.Missing -> when (source.provider) {
                                    // A missing phone opens the bind sheet with the notice that
                                    // the number may already belong to another account.
                                    MissingLinkedAccountProvider.Phone -> phoneSheet = PhonePresentation.Bind(showNotice = true)
                                    // WeChat binding skips any sheet and goes straight to the
                                    // callback.
                                    MissingLinkedAccountProvider.WeChat -> onBindWeChat()
                                }
                                is ProfileAccountRow.Linked ->
                                    if (row.icon == AccountSettingsRowIcon.Phone) {
                                        // The subtitle already holds the masked number, so the
                                        // unbind sheet shows the same text as the row.
                                        phoneSheet = PhonePresentation.Unbind(row.subtitle)
                                    } else {
                                        // Other linked accounts go through a confirmation before
                                        // onUnlinkSocialAccount is called.
                                        unlinkRow = row
                                    }
                            }
                        }
                    },
                )
            }
        }
        // Deletion sits in its own card and is always enabled, because it only navigates to the
        // deletion page.
        TiduanCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            // No value or action text, so the row shows only the icon and the destructive title.
            ProfileSettingsRow(
                icon = Icons.Outlined.DeleteForever,
                title = presentation.deletionRow.title,
                destructive = true,
                onClick = onOpenAccountDeletion,
            )
        }
    }
    // The sheet's mode decides which callbacks run. In Unbind mode the typed number is ignored,
    // because the server already knows the bound phone.
    phoneSheet?.let { phone ->
        PhoneVerificationDialog(
            phone = phone,
            isWorking = uiState.operations.isPhoneWorking,
            codeRequested = uiState.operations.phoneCodeRequested,
            onDismiss = { phoneSheet = null },
            onSendCode = { phoneNumber ->
                when (phone) {
                    is PhonePresentation.Bind -> onSendPhoneBindCode(phoneNumber)
                    is PhonePresentation.Unbind -> onSendPhoneUnbindCode()
                }
            },
            onVerify = { phoneNumber, code ->
                when (phone) {
                    is PhonePresentation.Bind -> onVerifyPhoneBind(phoneNumber, code)
                    is PhonePresentation.Unbind -> onVerifyPhoneUnbind(code)
                }
            },
        )
    }
    // Shown whenever uiState carries a conflict, so the caller opens and closes it by setting or
    // clearing phoneConflict. Confirm is disabled while a phone request is running to block a
    // second takeover.
    uiState.operations.phoneConflict?.let { conflict ->
        val takeover = phoneTakeoverConfirmationPresentation(conflict)
        TiduanConfirmationDialog(
            title = takeover.title,
            message = takeover.message,
            confirmText = takeover.confirmTitle,
            cancelText = takeover.cancelTitle,
            confirmEnabled = !uiState.operations.isPhoneWorking,
            onConfirm = onConfirmPhoneBindTakeover,
            onDismiss = onDismissPhoneConflict,
        )
    }
    // The row is cleared before the callback runs. A row that is not Linked only closes the
    // dialog.
    unlinkRow?.let { row ->
        val confirmation = socialUnlinkConfirmationPresentation(row.title)
        TiduanConfirmationDialog(
            title = confirmation.title,
            message = confirmation.message,
            confirmText = confirmation.confirmTitle,
            cancelText = confirmation.cancelTitle,
            onConfirm = {
                unlinkRow = null
                (row.source as? ProfileAccountRow.Linked)?.let { onUnlinkSocialAccount(it.account) }
            },
            onDismiss = { unlinkRow = null },
            confirmVariant = TiduanActionButtonVariant.Secondary,
        )
    }
}

/**
 * Verification form. The number field is shown in Bind mode only, codes are limited to six digits,
 * and verifying is allowed only once a full code is entered and no request is running.
 */
@Composable
private fun PhoneVerificationDialog(
    phone: PhonePresentation,
    isWorking: Boolean,
    codeRequested: Boolean,
    onDismiss: () -> Unit,
    onSendCode: (String) -> Unit,
    onVerify: (String, String) -> Unit,
) {
    // The texts follow the mode, and the mode does not change while the dialog is shown.
    val presentation = phoneVerificationSheetPresentation(phone)
    // Saveable, but tied to the dialog's place in composition, so closing and reopening the sheet
    // starts with empty fields.
    var phoneNumber by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(presentation.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only Bind mode with showNotice set has a notice.
                presentation.bindNotice?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary) }
                // Only binding needs a number typed in. Unbinding shows the bound number as plain
                // text.
                if (phone is PhonePresentation.Bind) {
                    OutlinedTextField(
                        value = phoneNumber,
                        onValueChange = { phoneNumber = it.filter(Char::isDigit).take(11) },
                        label = { Text(presentation.phoneLabel) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                } else {
                    // The label and the masked number are joined with a full-width colon.
                    Text("${presentation.phoneLabel}：${presentation.boundPhoneDisplay}")
                }
                // The code field takes the remaining width, and the send button sits after it.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(6) },
                        label = { Text(presentation.codeLabel) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.weight(1f),
                    )
                    // Sending is blocked while any phone request runs. In Unbind mode the empty
                    // number is passed along and ignored by the screen.
                    TextButton(onClick = { onSendCode(phoneNumber) }, enabled = !isWorking) {
                        // The label changes to resend once uiState reports that a code was
                        // requested.
                        Text(if (codeRequested) "重新发送" else "获取验证码")
                    }
                }
                // The footer tells the user where the SMS is sent, which differs between bind and
                // unbind.
                Text(presentation.codeFooter, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
            }
        },
        confirmButton = {
            TextButton(onClick = { onVerify(phoneNumber, code) }, enabled = !isWorking && code.length == 6) {
                Text(presentation.primaryActionTitle)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(presentation.cancelTitle) } },
    )
}

// Storage

internal fun tiduanCacheDetailPresentation(cache: ProfileCacheState): TiduanCacheDetailPresentation =
    TiduanCacheDetailPresentation(
        cleanupEnabled = cache.isLoaded && !cache.isWorking && cache.summary.rawVideoBytes > 0,
        cleanupIsWorking = cache.isWorking,
        cleanupTitle = "清理原始视频",
        errorMessage = cache.errorMessage,
        rawVideoFooter = "原始视频只保存在本机，用于重新上传或导出；超过保留天数的原始视频会被自动清理。",
        rawVideoSectionTitle = "原始视频",
        retentionEnabled = !cache.isWorking,
        retentionOptions = TiduanCachePreferences.allowedRawVideoRetentionDays.map { days ->
            TiduanCacheRetentionOptionPresentation(days = days, enabled = !cache.isWorking, selected = days == cache.retentionDays, title = "$days 天")
        },
        retentionRowTitle = "保留天数",
        retentionRowValue = "${cache.retentionDays} 天",
        retentionSelectionTitle = "原始视频保留天数",
        showInitialLoading = !cache.isLoaded,
        title = "存储空间",
        usageRows = listOf(
            TiduanCacheUsageRowPresentation("原始视频", tiduanCacheByteCountText(cache.summary.rawVideoBytes)),
            TiduanCacheUsageRowPresentation("封面图片", tiduanCacheByteCountText(cache.summary.coverImageBytes)),
            TiduanCacheUsageRowPresentation("合计", tiduanCacheByteCountText(cache.summary.totalBytes)),
        ),
        usageSectionTitle = "已用空间",
    )

/**
 * The cleanup dialog shows the current retention days in both its message and the keep-recent
 * button.
 */
internal fun tiduanCacheCleanupPresentation(retentionDays: Int): TiduanCacheCleanupPresentation = TiduanCacheCleanupPresentation(
    title = "清理原始视频",
    message = "可只清理超过 $retentionDays 天的原始视频，或删除全部原始视频。删除后无法恢复。",
    keepRecentTitle = "清理 $retentionDays 天前的视频",
    deleteAllTitle = "删除全部原始视频",
    cancelTitle = "取消",
)

/**
 * 1024-based units with one decimal place above bytes: 1536 gives "1.5 KB".
 */
internal fun tiduanCacheByteCountText(bytes: Long): String {
    // Values below 1024, including zero and negative counts, are shown as whole bytes, for example
    // "1023 B".
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    // Division starts at KB, so unitIndex 0 means KB.
    var value = bytes / 1024.0
    var unitIndex = 0
    // Stops at TB. For example, 5,368,709,120 bytes goes 5,242,880 KB → 5,120 MB → 5 GB and gives
    // "5.0 GB", while 2048 TB stays "2048.0 TB".
    while (value >= 1024 && unitIndex < units.lastIndex) {
        value /= 1024
        unitIndex++
    }
    // Locale.US keeps the decimal point a dot, whatever the device locale.
    return String.format(Locale.US, "%.1f %s", value, units[unitIndex])
}

/**
 * Storage page. Shows usage totals, lets the user pick a raw-video retention period and offers
 * cleanup of expired or all raw videos. Availability follows the cache state: options are disabled
 * while work runs, and cleanup also needs a loaded, non-zero raw-video size.
 */
@Composable
internal fun CacheSettingsScreen(
    cache: ProfileCacheState,
    onBack: () -> Unit,
    onSelectRetentionDays: (Int) -> Unit,
    onCleanExpiredRawVideos: () -> Unit,
    onDeleteAllRawVideos: () -> Unit,
) {
    // Derived from cache on every recomposition, so buttons enable again as soon as isWorking
    // clears.
    val presentation = tiduanCacheDetailPresentation(cache)
    // Both dialog flags are saveable, so an open dialog survives configuration changes.
    var showRetention by rememberSaveable { mutableStateOf(false) }
    var showCleanup by rememberSaveable { mutableStateOf(false) }
    SimpleTopPage(title = presentation.title, onBack = onBack) {
        // The loading card is shown above the cards, not in place of them, so zero-value rows are
        // also drawn until the first load finishes.
        if (presentation.showInitialLoading) {
            TiduanLoadingCard("正在计算")
        }
        // The error card appears whenever cache carries a message, alongside the normal content.
        presentation.errorMessage?.let { TiduanErrorCard(message = it) }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(presentation.usageSectionTitle, style = MaterialTheme.typography.titleMedium)
            presentation.usageRows.forEach { row ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(row.title, modifier = Modifier.weight(1f))
                    Text(row.value, color = TiduanSemanticColor.textSecondary)
                }
            }
        }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(presentation.rawVideoSectionTitle, style = MaterialTheme.typography.titleMedium)
            // While work runs the retention row ignores taps, and the row's current value stays
            // visible.
            ProfileSettingsRow(
                icon = Icons.Outlined.Storage,
                title = presentation.retentionRowTitle,
                value = presentation.retentionRowValue,
                enabled = presentation.retentionEnabled,
                onClick = { showRetention = true },
            )
            // Cleanup is disabled until the cache is loaded, while work runs, and when raw videos
            // use zero bytes. It shows a spinner only while working.
            TiduanSecondaryButton(
                text = presentation.cleanupTitle,
                onClick = { showCleanup = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = presentation.cleanupEnabled,
                loading = presentation.cleanupIsWorking,
            )
            Text(presentation.rawVideoFooter, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
        }
    }
    // The retention picker reuses the profile selection dialog.
    if (showRetention) {
        ProfileSelectionDialog(title = presentation.retentionSelectionTitle, cancelTitle = "取消", onDismiss = { showRetention = false }) {
            presentation.retentionOptions.forEach { option ->
                ProfileSelectionOption(option.title, option.selected) {
                    showRetention = false
                    // The dialog always closes, but the callback runs only for an enabled option
                    // that differs from the current one, so picking the current period does
                    // nothing.
                    if (option.enabled && !option.selected) onSelectRetentionDays(option.days)
                }
            }
        }
    }
    // The message is built from cache.retentionDays when the dialog is drawn, so it follows the
    // latest setting.
    if (showCleanup) {
        val cleanup = tiduanCacheCleanupPresentation(cache.retentionDays)
        // Both actions are text buttons in the body, and confirmButton stays empty, so the user
        // chooses a scope or cancels.
        AlertDialog(
            onDismissRequest = { showCleanup = false },
            title = { Text(cleanup.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(cleanup.message)
                    // Each action closes the dialog before starting its cleanup.
                    TextButton(onClick = {
                        showCleanup = false
                        onCleanExpiredRawVideos()
                    }) { Text(cleanup.keepRecentTitle) }
                    // Deleting everything is drawn in the error colour to set it apart from the
                    // expired-only cleanup.
                    TextButton(onClick = {
                        showCleanup = false
                        onDeleteAllRawVideos()
                    }) { Text(cleanup.deleteAllTitle, color = TiduanSemanticColor.error) }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showCleanup = false }) { Text(cleanup.cancelTitle) } },
        )
    }
}

// About

internal fun aboutSettingsPresentation(version: AboutSettingsVersionPresentation): AboutSettingsPresentation = AboutSettingsPresentation(
    links = listOf(
        AboutSettingsLinkPresentation("terms", "用户协议", PrivacyDocument.Terms.url, AboutSettingsLinkIcon.Document, AboutSettingsLinkPresentationMode.Sheet),
        AboutSettingsLinkPresentation("privacy", "隐私政策", PrivacyDocument.Privacy.url, AboutSettingsLinkIcon.Privacy, AboutSettingsLinkPresentationMode.Sheet),
        AboutSettingsLinkPresentation(
            "third-party-info-sharing",
            "第三方信息共享清单",
            PrivacyDocument.ThirdPartyInfoSharing.url,
            AboutSettingsLinkIcon.ThirdPartyInfoSharing,
            AboutSettingsLinkPresentationMode.Sheet,
        ),
    ),
    title = "关于",
    versionText = version.text,
    copyrightText = version.copyrightText,
)

/**
 * A null versionName is replaced with a fallback word, so the version line always has text.
 */
internal fun aboutSettingsVersionPresentation(versionName: String?, appName: String): AboutSettingsVersionPresentation =
    AboutSettingsVersionPresentation(
        text = "版本 ${versionName ?: "未知"}",
        copyrightText = "© $appName",
    )

/**
 * Exhaustive over all link icons, including Contact, which the link list built here does not use.
 */
private fun AboutSettingsLinkIcon.toImageVector(): ImageVector = when (this) {
    AboutSettingsLinkIcon.Document -> Icons.Outlined.Description
    AboutSettingsLinkIcon.Privacy -> Icons.Outlined.PrivacyTip
    AboutSettingsLinkIcon.Contact -> Icons.Outlined.Mail
    AboutSettingsLinkIcon.ThirdPartyInfoSharing -> Icons.AutoMirrored.Outlined.OpenInNew
}

/**
 * About page. Shows the app's version and label, then a row for each policy link, which opens
 * through LocalUriHandler.
 */
@Composable
internal fun AboutSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // getPackageInfo can throw when the package is not found. runCatching turns that into a null
    // version. remember(context) does the lookup once per context.
    val versionName = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    }
    val appName = remember(context) { context.applicationInfo.loadLabel(context.packageManager).toString() }
    // Rebuilt on each recomposition from the remembered values. The fixed link list is created
    // again each time.
    val presentation = aboutSettingsPresentation(aboutSettingsVersionPresentation(versionName, appName))
    SimpleTopPage(title = presentation.title, onBack = onBack) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(presentation.versionText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(presentation.copyrightText, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
        }
        TiduanCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            // Each row hands its url to uriHandler.openUri.
            presentation.links.forEach { link ->
                ProfileSettingsRow(
                    icon = link.icon.toImageVector(),
                    title = link.title,
                    onClick = { uriHandler.openUri(link.url) },
                )
            }
        }
    }
}

// Account deletion

internal fun accountDeletionPagePresentation(operations: ProfileOperationState): AccountDeletionPagePresentation =
    AccountDeletionPagePresentation(
        title = "注销账号",
        message = "申请注销后账号将进入待注销状态，期间可重新登录撤销申请；到期后账号及其记录、视频和小队数据将被永久删除。",
        actionTitle = "申请注销账号",
        actionEnabled = !operations.isRequestingAccountDeletion,
        isShowingProgress = operations.isRequestingAccountDeletion,
        errorMessage = null,
    )

/**
 * Fixed texts for the final confirmation before the deletion request is sent.
 */
internal fun accountDeletionConfirmationPresentation(): AccountDeletionConfirmationPresentation =
    AccountDeletionConfirmationPresentation(
        title = "确认注销账号？",
        message = "提交后将立即退出登录，账号进入待注销状态。",
        confirmTitle = "确认注销",
        cancelTitle = "取消",
    )

/**
 * Deletion page. The request button opens a confirmation, and onRequestAccountDeletion runs only
 * after it is confirmed.
 */
@Composable
internal fun AccountDeletionSettingsScreen(
    uiState: ProfileUiState,
    onBack: () -> Unit,
    onRequestAccountDeletion: () -> Unit,
) {
    // Rebuilt from the operation flags, so the button is disabled and shows progress while a
    // deletion request is running.
    val presentation = accountDeletionPagePresentation(uiState.operations)
    // Saveable, so the confirmation survives configuration changes.
    var showConfirmation by rememberSaveable { mutableStateOf(false) }
    SimpleTopPage(title = presentation.title, onBack = onBack) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The warning-tinted lock icon and the page title form the card header.
                Icon(Icons.Outlined.Lock, contentDescription = null, tint = TiduanSemanticColor.warning)
                Text(presentation.title, style = MaterialTheme.typography.titleMedium)
            }
            Text(presentation.message, color = TiduanSemanticColor.textSecondary)
        }
        // Draws an error card only when the presentation carries a message.
        presentation.errorMessage?.let { TiduanErrorCard(message = it) }
        // Both enabled and loading come from isRequestingAccountDeletion, so a second request
        // cannot start while one is running.
        TiduanPrimaryButton(
            text = presentation.actionTitle,
            onClick = { showConfirmation = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = presentation.actionEnabled,
            loading = presentation.isShowingProgress,
        )
    }
    // The flag is cleared before the request is sent, so the dialog does not remain if the request
    // signs the user out.
    if (showConfirmation) {
        val confirmation = accountDeletionConfirmationPresentation()
        TiduanConfirmationDialog(
            title = confirmation.title,
            message = confirmation.message,
            confirmText = confirmation.confirmTitle,
            cancelText = confirmation.cancelTitle,
            onConfirm = {
                showConfirmation = false
                onRequestAccountDeletion()
            },
            onDismiss = { showConfirmation = false },
            confirmVariant = TiduanActionButtonVariant.Secondary,
        )
    }
}
