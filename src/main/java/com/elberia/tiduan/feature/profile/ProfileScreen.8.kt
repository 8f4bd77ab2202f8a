/*
 * Holds two private functions of profile screen wiring: an account-deletion dialog opened by a
 * local flag, and a navigation graph that maps each ProfileRoute to its screen. Screens read the
 * shared uiState and send changes to viewModel methods, while moving between routes goes through
 * navigationController. Several destinations call a viewModel method before navigating or popping,
 * so the ViewModel state is set or cleared in step with the back stack.
 */
package com.elberia.tiduan.feature.profile

// Lines of ProfileScreen.kt that call view-model members no other file implies and no endpoint
// serves (password / e-mail deletion challenge, card cache, stats edit stems, ...). Kept out of
// the build; ProfileScreen.kt wires its destinations to the ProfileViewModel members instead.

private fun profileScreenUnservedDeletionDialog() {
    // deletionConfirmed gates the dialog, and every close path also clears lastOperationError.
    var deletionConfirmed = false
    var lastOperationError: String? = null
    if (deletionConfirmed) {
        // usePlatformDefaultWidth = false lets the form choose its own width.
        // decorFitsSystemWindows = false lets it draw behind the system bars.
        Dialog(
            onDismissRequest = {
                deletionConfirmed = false
                lastOperationError = null
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // The deletion state is read inside the dialog content, so the form recomposes with
            // each uiState update while open.
            val deletionState = uiState.deletion
            // Hiding the error closes the whole dialog and also clears the ViewModel error. A
            // later error therefore does not reopen an old one.
            AccountDeletionForm(
                state = deletionState,
                onPasswordChanged = viewModel::updateDeletePassword,
                onVerificationCodeChanged = viewModel::updateDeleteVerificationCode,
                onStartEmailChallenge = viewModel::startEmailDeletionChallenge,
                onRefreshPhoneChallenge = viewModel::refreshPhoneDeletionChallenge,
                onAdvanceLocalHold = viewModel::advanceLocalDeletionHold,
                onConfirm = viewModel::confirmAccountDeletion,
                onHideError = {
                    deletionConfirmed = false
                    lastOperationError = null
                    viewModel.clearError()
                },
            )
        }
    }
}

/**
 * Each composable call registers one route; the navigation callbacks name target routes by their
 * route strings.
 */
private fun profileScreenUnservedDestinations() {
        NavHost(
        ) {
            // Both the edit and the avatar callbacks push ProfileSettings, and the personal goal
            // callback pushes PersonalMembership, as the Settings destination also does.
            composable(ProfileRoute.ProfileHome.route) {
                // Edit and avatar both open ProfileSettings. onOpenStats only selects a project
                // without navigating, unlike onOpenProjectStats.
                ProfileHomeScreen(
                    state = uiState,
                    bottomContentPadding = bottomContentPadding,
                    onRetry = viewModel::retry,
                    onOpenAccountSecurity = viewModel::openAccountSecurity,
                    onCloseAccountSecurity = viewModel::closeAccountSecurity,
                    onSignOut = viewModel::signOut,
                    onStartDeleteChallenge = viewModel::startAccountDeletion,
                    onUpdateDeletePassword = viewModel::updateDeletePassword,
                    onUpdateDeleteCode = viewModel::updateDeleteVerificationCode,
                    onStartEmailChallenge = { viewModel.startEmailDeletionChallenge() },
                    onRefreshPhoneChallenge = { viewModel.refreshPhoneDeletionChallenge() },
                    onAdvanceLocalHold = viewModel::advanceLocalDeletionHold,
                    onConfirmDeletion = viewModel::confirmAccountDeletion,
                    onCloseProfileStateMessage = viewModel::cancelAccountDeletion,
                    onClearError = viewModel::clearError,
                    onOpenEdit = { navigationController.navigate(ProfileRoute.ProfileSettings.route) },
                    onOpenAvatar = { navigationController.navigate(ProfileRoute.ProfileSettings.route) },
                    onOpenSettings = { navigationController.navigate(ProfileRoute.Settings.route) },
                    onOpenCache = { navigationController.navigate(ProfileRoute.Cache.route) },
                    onOpenPersonalGoal = {
                        navigationController.navigate(ProfileRoute.PersonalMembership.route)
                    },
                    onOpenStats = viewModel::openStatsProject,
                    onOpenProjectStats = { project ->
                        viewModel.openStatsProject(project)
                        navigationController.navigate(ProfileRoute.StatsDetail.route)
                    },
                )
            }

            // Opening a trend point or flow record sets the record in the ViewModel before
            // RecordDetail is pushed, for the same reason.
            composable(ProfileRoute.StatsDetail.route) {
                // Closing a record detail pops back to StatsDetail with inclusive=false, which
                // drops every entry above it but keeps StatsDetail; back instead clears the open
                // project in the ViewModel before popping.
                ProfileStatsDetailScreen(
                    state = uiState,
                    onModeSelected = viewModel::selectProjectStatsMode,
                    onOpenRecords = viewModel::openAllRecords,
                    onOpenTrendPoint = { projectId, recordId ->
                        viewModel.openProjectTrendPoint(projectId, recordId)
                        navigationController.navigate(ProfileRoute.RecordDetail.route)
                    },
                    onOpenFlowRecord = { recordId ->
                        viewModel.openFlowRecord(recordId)
                        navigationController.navigate(ProfileRoute.RecordDetail.route)
                    },
                    onCloseRecordDetail = {
                        navigationController.popBackStack(
                            ProfileRoute.StatsDetail.route,
                            inclusive = false,
                        )
                    },
                    onRetry = viewModel::retry,
                    onClearStatsError = viewModel::clearError,
                    onBack = {
                        viewModel.closeStatsProject()
                        navigationController.popBackStack()
                    },
                )
            }

            composable(ProfileRoute.RecordDetail.route) {
                // Back closes the stats record in the ViewModel before popping, and edit and
                // delete act on whatever record the ViewModel holds as current.
                ProfileStatsRecordDetailScreen(
                    state = uiState,
                    onBack = {
                        viewModel.closeStatsRecord()
                        navigationController.popBackStack()
                    },
                    onEdit = viewModel::openCurrentProjectStatsRecordEdit,
                    onDelete = viewModel::deleteCurrentProjectStatsRecord,
                    onClearError = viewModel::clearError,
                )
            }

            // Cancel clears the edit in the ViewModel and then pops, while confirm goes only to
            // the ViewModel and does not navigate here.
            composable(ProfileRoute.RecordEdit.route) {
                // While recordEdit is null, this destination renders empty content rather than a
                // form without state.
                uiState.recordEdit?.let { editState ->
                    ProjectStatsRecordEditScreen(
                        state = editState,
                        onStemChanged = viewModel::updateCurrentProjectStatsEditStem,
                        onOptionChanged = viewModel::updateCurrentProjectStatsEditOption,
                        onAnswerChanged = viewModel::updateCurrentProjectStatsEditAnswer,
                        onMetadataAdd = viewModel::addCurrentProjectStatsEditAttachment,
                        onMetadataDelete = viewModel::deleteCurrentProjectStatsEditAttachment,
                        onTagSelected = viewModel::selectCurrentProjectStatsEditTag,
                        onTagCleared = viewModel::clearCurrentProjectStatsEditTag,
                        onCancel = {
                            viewModel.cancelCurrentProjectStatsRecordEdit()
                            navigationController.popBackStack()
                        },
                        onConfirm = viewModel::confirmCurrentProjectStatsRecordEdit,
                        onClearError = viewModel::clearError,
                    )
                }
            }

            // Account security is opened and closed through the ViewModel here, while account
            // settings are reached by navigating to their own route.
            composable(ProfileRoute.Settings.route) {
                // Profile, account, cache, goal and about settings each push their own route.
                AccountSettingsScreen(
                    state = uiState,
                    onRetry = viewModel::retry,
                    onBack = { navigationController.popBackStack() },
                    onOpenProfileSettings = {
                        navigationController.navigate(ProfileRoute.ProfileSettings.route)
                    },
                    onOpenAccountSettings = {
                        navigationController.navigate(ProfileRoute.AccountSettings.route)
                    },
                    onOpenCacheSettings = { navigationController.navigate(ProfileRoute.Cache.route) },
                    onOpenPersonalGoal = {
                        navigationController.navigate(ProfileRoute.PersonalMembership.route)
                    },
                    onOpenAbout = { navigationController.navigate(ProfileRoute.About.route) },
                    onOpenAccountSecurity = viewModel::openAccountSecurity,
                    onCloseAccountSecurity = viewModel::closeAccountSecurity,
                    onSignOut = viewModel::signOut,
                    onClearError = viewModel::clearError,
                )
            }

            composable(ProfileRoute.ProfileSettings.route) {
                // This route's string is the one profileOperationErrorDialogPresentation compares
                // against to choose the profile-update error title.
                ProfileSettingsScreen(
                    state = uiState,
                    onUsernameInputChanged = viewModel::updateUsernameInput,
                    onSaveUsernameClicked = viewModel::saveUsername,
                    onAvatarPicked = viewModel::updateAvatar,
                    onClearError = viewModel::clearError,
                    onBack = { navigationController.popBackStack() },
                )
            }

            composable(ProfileRoute.AccountSettings.route) {
                // Every field change, challenge and binding goes straight to the ViewModel, and
                // only back navigates.
                AccountSecuritySettingsScreen(
                    state = uiState,
                    onBack = { navigationController.popBackStack() },
                    onOpenEmailChange = viewModel::updateEmailChange,
                    onSendEmailChange = viewModel::startEmailNewChallenge,
                    onRefreshPhoneCooldown = viewModel::refreshPhoneEmailChangeCooldown,
                    onOpenPasswordChange = viewModel::updatePasswordChange,
                    onPasswordConfirmationChanged = viewModel::updatePasswordConfirmation,
                    onPasswordNewChanged = viewModel::updateNewPassword,
                    onSendPhoneCode = viewModel::startPhoneBindingChallenge,
                    onPhoneChanged = viewModel::updatePhoneBindingPhone,
                    onPhoneCodeChanged = viewModel::updatePhoneBindingCode,
                    onBindPhone = viewModel::confirmPhoneBinding,
                    onAppleBind = viewModel::bindApple,
                    onWechatBind = viewModel::bindWeChat,
                    onToggleTypingAssist = viewModel::setTypingAssist,
                )
            }

            // Only cacheSettings is passed, so this screen recomposes just when that part of
            // uiState changes.
            composable(ProfileRoute.Cache.route) {
                // Cache preload, size choice and clearing all go to the ViewModel, and back simply
                // pops.
                CacheSettingsScreen(
                    cacheSettings = uiState.cacheSettings,
                    onPreloadChanged = viewModel::setCardPreloadEnabled,
                    onCacheSelected = viewModel::selectCardCacheSize,
                    onClearCache = viewModel::clearCardCache,
                    onClearError = viewModel::clearError,
                    onBack = { navigationController.popBackStack() },
                )
            }

            composable(ProfileRoute.About.route) {
                // About takes no state, only a back callback.
                AboutSettingsScreen(onBack = { navigationController.popBackStack() })
            }

            // This route and the dialog above call the same ViewModel deletion handlers, so both
            // read and write one deletion state.
            composable(ProfileRoute.AccountDeletion.route) {
                // Deletion state comes from uiState and every change goes to the ViewModel; only
                // back navigates.
                AccountDeletionSettingsScreen(
                    state = uiState,
                    onBack = { navigationController.popBackStack() },
                    onUpdatePassword = viewModel::updateDeletePassword,
                    onUpdateVerificationCode = viewModel::updateDeleteVerificationCode,
                    onStartEmailChallenge = viewModel::startEmailDeletionChallenge,
                    onRefreshPhoneChallenge = viewModel::refreshPhoneDeletionChallenge,
                    onAdvanceLocalHold = viewModel::advanceLocalDeletionHold,
                    onConfirmDeletion = viewModel::confirmAccountDeletion,
                )
            }

            composable(ProfileRoute.PersonalMembership.route) {
                // The membership screen gets only back, and is reached from both the home and the
                // settings destinations.
                PersonalMembershipStatusScreen(
                    onBack = { navigationController.popBackStack() },
                )
            }
        }
}
