/*
 * Defines the navigation destinations as route strings. Destinations with parameters also expose a
 * placeholder pattern for registration and a route() builder that fills it in.
 */
package com.elberia.tiduan.feature.home

import android.net.Uri

sealed class HomeRoute(val route: String) {
    data object Home : HomeRoute("home")
    data object ProjectManagement : HomeRoute("project-management")
    data object ProjectEditor : HomeRoute("project-editor") {
        const val ProjectIdArgument: String = "projectId"
        const val pattern: String = "project-editor?projectId={projectId}"

        /**
         * A null or blank id gives plain "project-editor", while "p1" gives
         * "project-editor?projectId=p1", matching the optional query in pattern.
         */
        fun route(projectId: String? = null): String =
            if (projectId.isNullOrBlank()) route else "$route?projectId=$projectId"
    }

    data object RecordDetail : HomeRoute("record-detail/{recordId}") {
        const val RecordIdArgument: String = "recordId"
        const val pattern: String = "record-detail/{recordId}"

        /**
         * The id is percent-encoded, so "a/b" becomes "record-detail/a%2Fb" and stays one path
         * segment.
         */
        fun route(recordId: String): String =
            "record-detail/${Uri.encode(recordId)}"
    }

    data object Recording : HomeRoute("recording/{projectId}") {
        const val ProjectIdArgument: String = "projectId"
        const val pattern: String = "recording/{projectId}"

        fun route(projectId: String): String = "recording/$projectId"
    }

    data object RecordEdit : HomeRoute("record-edit")
}
