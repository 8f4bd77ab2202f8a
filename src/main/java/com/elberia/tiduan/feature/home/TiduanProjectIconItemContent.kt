/*
 * Renders one cell of the icon preset grid for a given index. The composer's change flags decide
 * whether to redraw or skip. When it redraws, it looks up the preset, marks it selected if its id
 * matches selectedIconPresetId, and hands TiduanIconPresetCell a remembered click callback.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elberia.tiduan.core.tiduan.TiduanExerciseIconPresetView

class TiduanProjectIconItemContent(
    private val items: List<TiduanExerciseIconPresetView>,
    private val selectedIconPresetId: String?,
    private val onSelect: (TiduanExerciseIconPresetView) -> Unit,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        sourceInformation(p3, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // 根据参数是否变化决定执行还是跳过本组
        var dirty = p4
        // Bits 0x6 describe the scope argument: 4 means changed and 2 means unchanged. Bits 0x30
        // do the same for the index, using 32 and 16.
        if ((p4 and 6) == 0) {
            dirty = (if (p3.changed(p1)) 4 else 2) or p4
        }
        if ((p4 and 0x30) == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        // This can skip only when the masked flags equal 146. For example, with p4 = 0 and neither
        // argument changed, dirty = 18, and 18 & 0x93 = 18, so the body still runs.
        if (p3.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            // An index outside items throws here.
            val iconPreset = items[p2]
            p3.startReplaceGroup(-1352646597)
            sourceInformation(
                p3,
                "CN(iconPreset)*505@22110L24,502@21917L244:TiduanUserProjectEditorScreen.kt#auuu8s",
            )
            val isSelected = iconPreset.id == selectedIconPresetId
            sourceInformationMarkerStart(p3, 1341845516, "CC(remember):TiduanUserProjectEditorScreen.kt#9igjgp")
            // The lambda is rebuilt only on first composition or when onSelect or iconPreset
            // changes, so the cell receives the same callback instance otherwise.
            val invalid = p3.changed(onSelect) or p3.changed(iconPreset)
            var remembered = p3.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = { onSelect(iconPreset) }
                p3.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(p3)
            TiduanIconPresetCell(iconPreset, isSelected, onClick, p3, 0)
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skipping keeps the previously composed cell as it was.
        p3.skipToGroupEnd()
    }
}
