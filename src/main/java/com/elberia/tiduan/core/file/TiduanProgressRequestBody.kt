/*
 * Wraps a request body so that, as OkHttp writes it, each chunk going through a forwarding sink
 * adds to a running byte count and sends the fraction sent to a handler. Content type and length
 * come from the wrapped body.
 */
package com.elberia.tiduan.core.file

import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

internal class TiduanProgressRequestBody(
    private val contentLength: Long,
    private val delegate: RequestBody,
    private val progressHandler: (Double) -> Unit,
) : RequestBody() {
    override fun contentType() = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val progressSink = object : ForwardingSink(sink) {
            // A new sink and counter are created on each writeTo call, so writing the body again
            // restarts the count from zero.
            private var bytesWritten = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                bytesWritten += byteCount
                // A zero or negative length produces no reports and avoids dividing by zero. For
                // example, 300 of 1200 bytes reports 0.25, and writing more bytes than expected is
                // clamped to 1.0.
                if (contentLength > 0L) {
                    progressHandler((bytesWritten.toDouble() / contentLength.toDouble()).coerceIn(0.0, 1.0))
                }
            }
        }.buffer()

        delegate.writeTo(progressSink)
        // Flushing pushes bytes still held in the buffered wrapper through the counting sink. This
        // way the last chunk is counted and reaches the real sink.
        progressSink.flush()
    }
}
