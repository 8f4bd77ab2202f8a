/*
 * Shows one selected exercise record and builds the presentations that page needs.
 * ProfileRecordDetailScreen reads stats.selectedRecord from the ProfileUiState, asks for the
 * record's best record and target teams whenever the record id changes, and hands the body to
 * ProfileRecordDetailContent, which derives every section from the record, the stats flags and the
 * resolved-file map. The pager state is created in the content, above both ProfileRecordMedia and
 * ProfileRecordDownloadBar, so saving "the current photo" always means the page on screen. Delete
 * goes through a confirmation dialog whose visibility is saveable state, while edit, delete and
 * file resolving are callbacks the caller supplies, so this file keeps only view state.
 */
package com.elberia.tiduan.feature.profile

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.elberia.tiduan.core.cache.tiduanExistingLocalRecordingVideoFile
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanBadge
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import kotlinx.coroutines.launch

/**
 * The strings are fixed, and the screen builds them only when the confirmation is about to show.
 */
internal fun profileRecordDeleteConfirmationPresentation(): ProfileRecordDeleteConfirmationPresentation =
    ProfileRecordDeleteConfirmationPresentation(
        title = "删除这条记录？",
        message = "删除后记录及其照片、视频将无法恢复，已提交的打卡也会一并撤回。",
        confirmTitle = "删除",
        cancelTitle = "取消",
    )

/**
 * Edit is disabled while either a delete or an update of the selected record runs, but
 * isPreparingEdit follows only the update flag; for example deleting=false and updating=true gives
 * editEnabled=false and isPreparingEdit=true.
 */
internal fun profileRecordTopActionPresentation(stats: ProfileStatsState): ProfileRecordTopActionPresentation =
    ProfileRecordTopActionPresentation(
        editEnabled = !stats.isDeletingSelectedRecord && !stats.isUpdatingSelectedRecord,
        editLabel = "编辑",
        isPreparingEdit = stats.isUpdatingSelectedRecord,
    )

/**
 * One record: score, media, note and the teams it was submitted to, with edit and delete.
 */
@Composable
internal fun ProfileRecordDetailScreen(
    uiState: ProfileUiState,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onResolveFiles: (Int) -> Unit,
    onLoadBestRecord: () -> Unit,
    onLoadTargetTeams: () -> Unit,
) {
    val stats = uiState.stats
    // The record may be null; the top bar still renders with a generic title and no actions.
    val record = stats.selectedRecord
    // rememberSaveable keeps an open confirmation open across configuration changes instead of
    // dropping it on rotation.
    var showDeleteConfirmation by rememberSaveable { mutableStateOf(false) }
    // Keyed on the record id rather than the record, so the best record and target teams are
    // requested once per record shown, not again for each new copy of the same record; with no
    // record the effect runs but calls nothing.
    LaunchedEffect(record?.id) {
        if (record != null) {
            onLoadBestRecord()
            onLoadTargetTeams()
        }
    }
    // Built once here because the edit button reads both its enabled flag and its label.
    val topAction = profileRecordTopActionPresentation(stats)
    Column(modifier = Modifier.fillMaxSize().background(TiduanSemanticColor.surfaceLight)) {
        // With a record the title is the name from profileRecordTopTitlePresentation, given the
        // signed-in user's name and the resolved files; without one it falls back to the generic
        // detail title.
        TiduanTopNavigationBar(
            title = record?.let { profileRecordTopTitlePresentation(it, uiState.session?.user?.name, stats.resolvedFilesById).name } ?: "记录详情",
            navigationIcon = { TiduanNavigationBackButton(onClick = onBack) },
            actions = {
                if (record != null) {
                    TextButton(onClick = onEdit, enabled = topAction.editEnabled) { Text(topAction.editLabel) }
                    // Delete ignores the update flag and is disabled only by a running delete;
                    // tapping it opens the confirmation, and onDelete runs only from the dialog.
                    TextButton(onClick = { showDeleteConfirmation = true }, enabled = !stats.isDeletingSelectedRecord) {
                        Text("删除", color = TiduanSemanticColor.error)
                    }
                }
            },
        )
        // Returning from the outer Column keeps the top bar and its back button visible when no
        // record is selected but skips the scrolling body.
        if (record == null) return@Column
        // All sections share this one scroll container, so they scroll together rather than each
        // on its own.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ProfileRecordDetailContent(uiState, record, onResolveFiles)
        }
    }
    // The dialog sits outside the Column, so the early return above does not skip it.
    if (showDeleteConfirmation) {
        val confirmation = profileRecordDeleteConfirmationPresentation()
        // Confirm clears the flag before calling onDelete, so the dialog closes at once and the
        // delete's progress then shows through the stats flags.
        TiduanConfirmationDialog(
            title = confirmation.title,
            message = confirmation.message,
            confirmText = confirmation.confirmTitle,
            cancelText = confirmation.cancelTitle,
            onConfirm = {
                showDeleteConfirmation = false
                onDelete()
            },
            onDismiss = { showDeleteConfirmation = false },
            confirmVariant = TiduanActionButtonVariant.Secondary,
        )
    }
}

/**
 * Lays the sections out in a fixed order: errors, score card, media, download bar, note, submit
 * targets and file rows.
 */
@Composable
private fun ProfileRecordDetailContent(
    uiState: ProfileUiState,
    record: TiduanExerciseRecordView,
    onResolveFiles: (Int) -> Unit,
) {
    val stats = uiState.stats
    // detail merges the record with its best record, the VIP flag and the resolved files, and the
    // score section is then built on top of detail.
    val detail = profileRecordDetailPresentation(record, stats.selectedRecordBestRecord, stats.hasPersonalVip, stats.resolvedFilesById)
    val score = profileRecordScoreSectionPresentation(record, detail)
    // A mutation error shows without an action, while the media error below offers a retry that
    // resolves files again from page 0.
    stats.recordMutationErrorMessage?.let { TiduanErrorCard(message = it) }
    stats.recordMediaErrorMessage?.let { TiduanErrorCard(message = it, actionText = "重试", onAction = { onResolveFiles(0) }) }
    TiduanCard(modifier = Modifier.fillMaxWidth()) {
        Text(score.title, style = MaterialTheme.typography.titleMedium)
        Text(score.scoreText, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        // Each optional score line is left out entirely when its text is null.
        score.matchScoreText?.let { Text(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            score.recordLabelText?.let { TiduanBadge(it, TiduanPalette.brandLightGreen, TiduanSemanticColor.highlight) }
            score.currentRecordText?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary) }
        }
        // Recording time and source share one line, joined by a middle dot.
        Text("${detail.recordedAtText} · ${detail.sourceText}", style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
    }
    // pageCount is a lambda, so a changed image count is read when the pager asks; with no images
    // it is 0 and currentPage stays 0.
    val pagerState = rememberPagerState(pageCount = { detail.imageMedia.size })
    ProfileRecordMedia(record, detail, stats.resolvedFilesById, onResolveFiles, pagerState)
    // Passing currentPage makes the download bar's single-photo save follow the swiped page.
    ProfileRecordDownloadBar(record, detail, stats.resolvedFilesById, pagerState.currentPage)
    TiduanCard(modifier = Modifier.fillMaxWidth()) {
        Text("附言", style = MaterialTheme.typography.titleSmall)
        Text(detail.noteText, color = TiduanSemanticColor.textSecondary)
    }
    // Rows come from the record and the teams loaded by onLoadTargetTeams; an empty list hides the
    // whole card.
    val targetRows = profileRecordTargetRowsPresentation(record, teamsById = stats.selectedRecordTargetTeamsById)
    if (targetRows.isNotEmpty()) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text("提交到", style = MaterialTheme.typography.titleSmall)
            targetRows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(36.dp).clip(CircleShape).background(TiduanSemanticColor.surfaceLight),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The inline badge shows the leading text, else the first glyph of the
                        // leading grid, else a check mark; it never draws the full grid.
                        Text(row.leadingText ?: row.leadingGrid?.cells?.firstOrNull()?.glyph ?: "✓")
                    }
                    Column {
                        Text(row.title)
                        Text(row.subtitle, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
                    }
                }
            }
        }
    }
    // The file list card appears only when detail has file rows.
    if (detail.mediaRows.isNotEmpty()) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text("文件", style = MaterialTheme.typography.titleSmall)
            detail.mediaRows.forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary) }
        }
    }
}

/**
 * Photos page horizontally with dots; a video shows its cover and opens the resolved file. An
 * unavailable video shows why instead.
 */
@Composable
private fun ProfileRecordMedia(
    record: TiduanExerciseRecordView,
    detail: ProfileRecordDetailPresentation,
    resolvedFilesById: Map<String, BatchResolvedFileView>,
    onResolveFiles: (Int) -> Unit,
    pagerState: PagerState,
) {
    // The handler is read during composition because the click lambda below cannot read a
    // CompositionLocal itself.
    val uriHandler = LocalUriHandler.current
    // Branches are tried in order, so photos win over a video, a video over the unavailable
    // notice, and that notice over a bare cover; when none holds nothing is drawn.
    when {
        detail.imageMedia.isNotEmpty() -> {
            // Runs on first composition with page 0 and again on every page change, so files are
            // resolved page by page as the user swipes.
            LaunchedEffect(pagerState.currentPage) { onResolveFiles(pagerState.currentPage) }
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                HorizontalPager(state = pagerState) { page ->
                    val media = detail.imageMedia[page]
                    // Each page takes its aspect ratio from profileRecordMediaLayoutPresentation
                    // for that page index, and Fit over a black background letterboxes images of a
                    // different shape.
                    AsyncImage(
                        model = media.url,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(profileRecordMediaLayoutPresentation(record, page, resolvedFilesById).aspectRatio)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.Black),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One dot per image; the dot whose index equals the current page is
                    // highlighted.
                    profileRecordImagePageDotsPresentation(detail.imageMedia.size, pagerState.currentPage).forEach { dot ->
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(if (dot.isSelected) TiduanSemanticColor.highlight else TiduanSemanticColor.borderSubtle),
                        )
                    }
                }
            }
        }
        // Tapping opens the video URL through the platform URI handler, so playback happens
        // outside this screen.
        detail.videoMedia != null -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(profileRecordMediaLayoutPresentation(record, 0, resolvedFilesById).aspectRatio)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black)
                .clickable { uriHandler.openUri(detail.videoMedia.url) },
            contentAlignment = Alignment.Center,
        ) {
            // The cover is cropped to fill the box, and the play icon is drawn over it.
            detail.coverMedia?.let {
                AsyncImage(model = it.url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            Icon(Icons.Outlined.PlayCircle, contentDescription = "播放视频", tint = Color.White, modifier = Modifier.size(56.dp))
        }
        // When no playable video exists but a reason does, the card shows that title and an
        // optional subtitle.
        detail.videoUnavailableTitle != null -> TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(detail.videoUnavailableTitle, style = MaterialTheme.typography.titleSmall)
            detail.videoUnavailableSubtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary) }
        }
        // A cover alone is the last fallback and is not clickable.
        detail.coverMedia != null -> AsyncImage(
            model = detail.coverMedia.url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(profileRecordMediaLayoutPresentation(record, 0, resolvedFilesById).aspectRatio).clip(RoundedCornerShape(12.dp)),
        )
    }
}

/**
 * Saves the record's photos (all, or the one shown) or its video to the gallery. Below Android Q
 * the storage permission is asked first; a refusal shows the way to the app's settings.
 */
@Composable
private fun ProfileRecordDownloadBar(
    record: TiduanExerciseRecordView,
    detail: ProfileRecordDetailPresentation,
    resolvedFilesById: Map<String, BatchResolvedFileView>,
    currentImageIndex: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three states are keyed on record.id, so progress, completion and errors reset when
    // another record is shown.
    var activeAction by remember(record.id) { mutableStateOf<ProfileRecordDownloadAction?>(null) }
    var completedAction by remember(record.id) { mutableStateOf<ProfileRecordDownloadAction?>(null) }
    var errorMessage by remember(record.id) { mutableStateOf<String?>(null) }
    // Holds the action waiting on the permission result; the launcher callback clears it when the
    // result arrives.
    var permissionAction by remember { mutableStateOf<ProfileRecordDownloadAction?>(null) }
    // Remembered per raw video ref, so the lookup under filesDir runs again only when that ref
    // changes.
    val localVideoFile = remember(record.rawVideoLocalRef) { tiduanExistingLocalRecordingVideoFile(record.rawVideoLocalRef, context.filesDir) }
    // getOrNull turns an out-of-range page, such as page 0 with no images, into null instead of
    // throwing.
    val currentImage = detail.imageMedia.getOrNull(currentImageIndex)
    // A photo record is decided by its file ids, not by how many images have loaded.
    val isPhotoRecord = record.imageFileIds.isNotEmpty()
    // With no photo ids, no local video file and no video file id there is nothing to save, so the
    // bar is not drawn.
    if (!isPhotoRecord && localVideoFile == null && record.videoFileId == null) return
    // Resets completion and error, marks the action active, then picks its media; for example
    // CurrentImage on page 2 saves only imageMedia[2], and an absent video gives an empty list.
    fun save(action: ProfileRecordDownloadAction) {
        activeAction = action
        completedAction = null
        errorMessage = null
        val media = when (action) {
            ProfileRecordDownloadAction.AllImages -> detail.imageMedia
            ProfileRecordDownloadAction.CurrentImage -> listOfNotNull(currentImage)
            ProfileRecordDownloadAction.Video -> listOfNotNull(detail.videoMedia)
        }
        scope.launch {
            // The local file is passed only for the Video action, and then the save copies that
            // file instead of reading the video URL; photo saves always read from their URLs.
            val result = saveProfileRecordMediaToGallery(context, media, resolvedFilesById, localVideoFile.takeIf { action == ProfileRecordDownloadAction.Video })
            // The active action is cleared on either outcome, and exactly one of completion or
            // error is set.
            activeAction = null
            if (result == ProfileRecordMediaSaveResult.Saved) completedAction = action else errorMessage = result.errorMessage
        }
    }
    // A refused permission shows the PermissionDenied message instead of attempting the save.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = permissionAction ?: return@rememberLauncherForActivityResult
        permissionAction = null
        if (granted) save(action) else errorMessage = ProfileRecordMediaSaveResult.PermissionDenied.errorMessage
    }
    // The presentation chooses the buttons and their labels, icons and states from these flags;
    // allImagesAvailable needs every image id to have loaded media, so 3 ids with 2 loaded images
    // gives false.
    val bar = profileRecordDownloadBarPresentation(
        activeAction = activeAction,
        completedAction = completedAction,
        currentImageAvailable = currentImage != null,
        downloadErrorMessage = errorMessage,
        hasDownloadableVideo = localVideoFile != null || detail.videoMedia != null,
        isPhotoRecord = isPhotoRecord,
        localVideoAvailable = localVideoFile != null,
        allImagesAvailable = isPhotoRecord && detail.imageMedia.size == record.imageFileIds.size,
    )
    // The settings action exists only when the presentation gives it a title, and it opens this
    // app's system details page through a package URI.
    bar.errorMessage?.let { message ->
        TiduanErrorCard(
            message = message,
            actionText = bar.errorSettingsActionTitle,
            onAction = bar.errorSettingsActionTitle?.let {
                { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))) }
            },
        )
    }
    // Buttons share the row equally through weight(1f).
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each click checks the gallery permission at that moment; when it is missing the action
        // is parked in permissionAction and the permission requested, and the launcher resumes it.
        bar.buttons.forEach { button ->
            val onClick = {
                if (profileRecordCanSaveToGallery(context)) {
                    save(button.action)
                } else {
                    permissionAction = button.action
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            // A button shows loading exactly when its icon is the Progress variant.
            val loading = button.icon == ProfileRecordDownloadButtonIconPresentation.Progress
            if (button.primary) {
                TiduanPrimaryButton(button.title, onClick, Modifier.weight(1f), button.enabled, loading)
            } else {
                TiduanSecondaryButton(button.title, onClick, Modifier.weight(1f), button.enabled, loading)
            }
        }
    }
}
