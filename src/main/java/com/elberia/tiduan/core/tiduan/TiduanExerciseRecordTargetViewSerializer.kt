/*
 * Converts the target view to and from a surrogate, so the wire format is the surrogate's.
 * Decoding reads a surrogate and builds a view from it. Encoding copies the view's derived id,
 * task and team into a new surrogate.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TiduanExerciseRecordTargetViewSerializer : KSerializer<TiduanExerciseRecordTargetView> {
    /**
     * Reuses the surrogate's descriptor so the declared schema matches what is actually read and
     * written.
     */
    override val descriptor: SerialDescriptor = TiduanExerciseRecordTargetViewSurrogate.serializer().descriptor

    override fun deserialize(decoder: Decoder): TiduanExerciseRecordTargetView {
        val surrogate = decoder.decodeSerializableValue(TiduanExerciseRecordTargetViewSurrogate.serializer())
        // The id fallback is the same as the one in the view constructor, so a surrogate with no
        // id but a task still gives the task's id.
        return TiduanExerciseRecordTargetView(
            checkinTaskId = surrogate.checkinTaskId ?: surrogate.checkinTask?.id,
            checkinTask = surrogate.checkinTask,
            team = surrogate.team,
        )
    }

    /**
     * Writes the derived id, so an id taken from the task is encoded explicitly. Decoding the
     * result gives an equal view.
     */
    override fun serialize(encoder: Encoder, value: TiduanExerciseRecordTargetView) {
        encoder.encodeSerializableValue(
            TiduanExerciseRecordTargetViewSurrogate.serializer(),
            TiduanExerciseRecordTargetViewSurrogate(
                checkinTaskId = value.checkinTaskId,
                checkinTask = value.checkinTask,
                team = value.team,
            ),
        )
    }
}
