/*
 * Encodes an enum as a string through a wire-name map. Unrecognized strings decode to a given
 * fallback instead of failing. Of the constructor's alias parameters, only name, fromWire and
 * fallback are read. Because each defaults through its chain, passing any one alias sets the
 * value. Encoding uses a reverse map and refuses the fallback itself.
 */
package com.elberia.tiduan.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

open class TiduanUnknownEnumSerializer<T : Enum<T>>(
    serialName: String = "",
    valuesByWireName: Map<String, T> = emptyMap(),
    unknown: T? = null,
    // Callers name the same three arguments in other ways; each name defaults to the one before it.
    name: String = serialName,
    values: Map<String, T> = valuesByWireName,
    knownValues: Map<String, T> = values,
    fromWire: Map<String, T> = knownValues,
    unknownValue: T? = unknown,
    fallback: T? = unknownValue,
) : KSerializer<T> {
    private val valuesByWireName: Map<String, T> = fromWire
    /**
     * Construction throws IllegalStateException when no fallback arrives under any alias.
     */
    private val unknown: T = checkNotNull(fallback) { "Missing unknown value for $name." }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)

    /**
     * Reverse lookup: if two wire names map to the same value, the later entry wins.
     */
    private val wireNamesByValue: Map<T, String> =
        this.valuesByWireName.entries.associateTo(LinkedHashMap(this.valuesByWireName.size.coerceAtLeast(16))) { (wireName, value) ->
            value to wireName
        }

    override fun deserialize(decoder: Decoder): T =
        valuesByWireName[decoder.decodeString()] ?: unknown

    override fun serialize(encoder: Encoder, value: T) {
        // This rejects the fallback even if the map gives it a wire name. Any other value with no
        // wire name fails below with IllegalStateException.
        require(value != unknown) { "Unknown enum values cannot be encoded." }
        encoder.encodeString(
            checkNotNull(wireNamesByValue[value]) { "Missing wire name for $value." },
        )
    }
}
