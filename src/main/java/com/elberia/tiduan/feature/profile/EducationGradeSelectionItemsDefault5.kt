/*
 * Renders one entry of a lazy grid of education grades as a selectable pill. From the grid's scope
 * and index it reads the presentation at that index and shows its name and selected flag. Its
 * click reports the matching EducationGradeView through onSelect. The body runs only when the
 * composer says it must, and the click handler lives in a remembered slot.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.design.TiduanSelectablePill

class EducationGradeSelectionItemsDefault5(
    private val items: List<EducationGradeSelectionGradePresentation>,
    private val onSelect: (EducationGradeView) -> Unit,
    private val grades: List<EducationGradeView>,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, flags: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Track which arguments changed so the item can be skipped when nothing did.
        var flags2 = flags
        if ((flags and 6) == 0) {
            flags2 = (if (composer.changed(scope)) 4 else 2) or flags
        }
        if ((flags and 48) == 0) {
            flags2 = flags2 or (if (composer.changed(index)) 32 else 16)
        }
        // When shouldExecute returns false, nothing below runs and the else branch skips the whole
        // group, so the pill keeps its earlier output.
        if (composer.shouldExecute((flags2 and 0x93) != 146, flags2 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1117249557, flags2, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
            }
            // items.get throws for an index outside the list.
            val item = items.get(index)
            composer.startReplaceGroup(1413717028)
            sourceInformation(composer, "CN(grade)*764@28344L108,761@28182L360:ProfileSharedComponents.kt#huh9zg")
            val label = item.name
            val selected = item.selected
            sourceInformationMarkerStart(composer, 45608707, "CC(remember):ProfileSharedComponents.kt#9igjgp")
            // The remembered click is rebuilt when onSelect, the grades list instance or the item
            // changes, so it does not keep calling an older callback or searching an older list.
            val invalid = composer.changed(onSelect) or composer.changedInstance(grades) or composer.changed(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                // The full grade is looked up by id at click time. first throws
                // NoSuchElementException if grades has no entry with item.id, so grades must cover
                // every presented item.
                val value: () -> Unit = {
                    onSelect(grades.first { it.id == item.id })
                }
                remembered = value
                composer.updateRememberedValue(value)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The pill is given a fixed height of 48 dp.
            TiduanSelectablePill(label, selected, onClick, Modifier.height(48.dp), false, composer, 3072, 16)

            // Closes the group opened by startReplaceGroup; the two must stay paired on this path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
