/*
 * Checks how TeamRepository.createTeam cleans its input before calling the API. The proxy API
 * records the first argument of each call and then throws SentMarker. So a SentMarker from
 * createTeam shows a request went out, and sent shows exactly what it carried. A refused input has
 * to fail before any API call, leaving sent empty.
 */
package com.elberia.tiduan.core.team

import com.elberia.tiduan.core.network.TiduanApiService
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TeamRepositoryTest {
    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty list.
     */
    private val sent = mutableListOf<Any?>()

    // Records the request body and stops there: these tests look only at what would be sent.
    private val api = Proxy.newProxyInstance(
        TiduanApiService::class.java.classLoader,
        arrayOf(TiduanApiService::class.java),
    ) { _, _, args ->
        sent += args?.first()
        // Throwing ends createTeam right after the call, so no response type has to be built.
        throw SentMarker()
    } as TiduanApiService

    private class SentMarker : RuntimeException()

    /**
     * Every text field has surrounding or blank-only spaces, so the trimming shows in the recorded
     * request.
     */
    private fun input(type: TeamType, grade: String? = " g1 ") = CreateTeamInput(
        description = " d ",
        educationGradeId = grade,
        inviteJoinEnabled = true,
        memberCheckinManagementEnabled = false,
        name = " Team A ",
        schoolName = "  ",
        teamType = type,
    )

    @Test
    fun createTeamNormalizesByTypeBeforeSending() {
        val repository = TeamRepository(api)
        /**
         * Each call must reach the API, so the SentMarker surfaces.
         */
        assertThrows(SentMarker::class.java) { runBlocking { repository.createTeam(input(TeamType.team)) } }
        assertThrows(SentMarker::class.java) { runBlocking { repository.createTeam(input(TeamType.class_)) } }
        /**
         * A plain team drops the grade even when one is given. A class keeps it, trimmed to g1.
         * Both trim the name and description, and turn a blank school name into null.
         */
        assertEquals(input(TeamType.team).copy(description = "d", educationGradeId = null, name = "Team A", schoolName = null), sent[0])
        assertEquals(input(TeamType.class_).copy(description = "d", educationGradeId = "g1", name = "Team A", schoolName = null), sent[1])
    }

    @Test
    fun createTeamRefusesUnknownTypeAndGradelessClassWithoutSending() {
        val repository = TeamRepository(api)
        // An unknown type, and a class whose grade is blank after trimming, fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.createTeam(input(TeamType.unknown)) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.createTeam(input(TeamType.class_, grade = " ")) } }
        // Neither refused input reached the API.
        assertTrue(sent.isEmpty())
    }
}
