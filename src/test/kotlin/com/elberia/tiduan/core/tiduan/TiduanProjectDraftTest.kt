/*
 * Checks that a draft project with a recognition type gets its compare direction from that type,
 * since the draft itself sets none.
 */
package com.elberia.tiduan.core.tiduan

import org.junit.Assert.assertEquals
import org.junit.Test

class TiduanProjectDraftTest {
    @Test
    fun aRecognitionTypePinsTheCompareDirection() {
        val draft = TiduanProjectDraft(
            name = "计量跳绳",
            iconPresetId = "jump-rope",
            recognitionType = "jump_rope_target_count",
            variants = listOf(TiduanProjectVariantDraft(name = "100次", unitCode = "count", value = 100.0)),
        )
        // The target-count jump rope type yields lower_better.
        assertEquals("lower_better", draft.validatedCreatePayload().compareDirection)
    }
}
