/*
 * Tests the enum serializers that map wire strings to enum entries. A known wire name decodes to
 * its entry, even when the Kotlin name differs, as class does with class_. Any other string
 * decodes to unknown. Encoding writes the wire name, but it throws for unknown, so that entry
 * never goes back on the wire.
 */
package com.elberia.tiduan.core.network

import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamTypeSerializer
import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryMemberStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryMemberStatusSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TiduanUnknownEnumSerializerTest {
    @Test
    fun decodesWireNamesAndFallsBackToUnknown() {
        assertEquals(TeamType.class_, Json.decodeFromString(TeamTypeSerializer, "\"class\""))
        assertEquals(TeamType.unknown, Json.decodeFromString(TeamTypeSerializer, "\"school\""))
        // A serializer declared with the other argument names (fromWire, fallback) behaves the same.
        assertEquals(
            TiduanCheckInDailySummaryMemberStatus.unknown,
            Json.decodeFromString(TiduanCheckInDailySummaryMemberStatusSerializer, "\"late\""),
        )
    }

    @Test
    fun encodesWireNameAndRefusesUnknown() {
        assertEquals("\"class\"", Json.encodeToString(TeamTypeSerializer, TeamType.class_))
        // Encoding unknown fails with IllegalArgumentException rather than writing some string.
        assertThrows(IllegalArgumentException::class.java) {
            Json.encodeToString(TeamTypeSerializer, TeamType.unknown)
        }
    }
}
