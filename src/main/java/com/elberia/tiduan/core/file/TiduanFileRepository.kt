/*
 * Uploads exercise cover images and videos in three steps: ask the API service for an upload
 * intent (a pending file record plus a presigned upload target), send the bytes straight to that
 * target over OkHttp, then ask the API to complete the upload and return its file view. The public
 * entry points validate their input, fix the file type and purpose, and all reach uploadFile. Any
 * failure after the intent exists triggers a best-effort delete of the pending record before the
 * error is rethrown. The raw transfer runs on the IO dispatcher, and file-backed videos use the
 * long-timeout client and can report progress.
 */
package com.elberia.tiduan.core.file

import com.elberia.tiduan.core.network.TiduanApiService
import java.io.File
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class TiduanFileRepository @Inject constructor(
    private val apiService: TiduanApiService,
    private val okHttpClient: OkHttpClient,
) {
    suspend fun uploadCoverJpegData(
        data: ByteArray,
        fileName: String,
    ): FileView {
        // An empty array fails with IllegalArgumentException before any network call, so no intent
        // is created.
        require(data.isNotEmpty()) { "图片内容为空。" }
        return uploadFileData(
            data = data,
            fileName = fileName,
            fileType = "image",
            mimeType = JpegMimeType,
            purpose = "exercise_cover",
        )
    }

    suspend fun uploadExerciseVideoData(
        data: ByteArray,
        fileName: String,
        mimeType: String = Mp4MimeType,
    ): FileView {
        require(data.isNotEmpty()) { "视频内容为空。" }
        return uploadFileData(
            data = data,
            fileName = fileName,
            fileType = "video",
            mimeType = mimeType,
            purpose = "exercise_video",
        )
    }

    suspend fun uploadExerciseVideoFile(
        file: File,
        fileName: String,
        mimeType: String = Mp4MimeType,
        progressHandler: ((Double) -> Unit)? = null,
    ): FileView {
        // A missing file has length 0, so both cases share one message.
        require(file.exists() && file.length() > 0L) { "视频内容为空。" }
        // The size is passed on as an Int for the intent and for progress, so a 3 GB file is
        // rejected here rather than overflowing in toInt().
        require(file.length() <= Int.MAX_VALUE) { "视频文件过大。" }
        return uploadFile(
            contentLength = file.length().toInt(),
            fileName = fileName,
            fileType = "video",
            mimeType = mimeType,
            purpose = "exercise_video",
            bodyFactory = { file.asRequestBody(mimeType.toMediaType()) },
            progressHandler = progressHandler,
            useLongUploadTimeout = true,
        )
    }

    private suspend fun uploadFileData(
        data: ByteArray,
        fileName: String,
        fileType: String,
        mimeType: String,
        purpose: String,
    ): FileView = uploadFile(
        contentLength = data.size,
        fileName = fileName,
        fileType = fileType,
        mimeType = mimeType,
        purpose = purpose,
        bodyFactory = { data.toRequestBody(mimeType.toMediaType()) },
    )

    private suspend fun uploadFile(
        contentLength: Int,
        fileName: String,
        fileType: String,
        mimeType: String,
        purpose: String,
        bodyFactory: () -> okhttp3.RequestBody,
        progressHandler: ((Double) -> Unit)? = null,
        useLongUploadTimeout: Boolean = false,
    ): FileView {
        // The intent is created outside the try block, so if this call fails there is no record to
        // delete.
        val intent = apiService.createFileUploadIntent(
            CreateFileUploadIntentInput(
                fileName = fileName,
                fileSize = contentLength,
                fileType = fileType,
                mimeType = mimeType,
                purpose = purpose,
            ),
        )
        try {
            // The handler gets 0.0 before any bytes are sent and 1.0 only after the target has
            // accepted the upload.
            progressHandler?.invoke(0.0)
            // The body is built lazily here, only once an intent exists.
            val body = bodyFactory().withUploadProgress(contentLength, progressHandler)
            upload(body, intent.upload, mimeType, useLongUploadTimeout)
            progressHandler?.invoke(1.0)
            // Completion sits inside the try block, so a failed completion also deletes the
            // record.
            return apiService.completeFileUpload(intent.file.id).file
        } catch (error: Throwable) {
            // Best-effort removal of the pending file record before rethrowing.
            runCatching { apiService.deleteFile(intent.file.id) }
            throw error
        }
    }

    private suspend fun upload(
        body: okhttp3.RequestBody,
        view: PresignedUploadView,
        mimeType: String,
        useLongUploadTimeout: Boolean,
    ) = withContext(Dispatchers.IO) {
        // Only this exact provider and method pair skips the transfer, and the upload then
        // succeeds with no HTTP call.
        if (view.provider == "test_fake" && view.method == "FAKE") {
            return@withContext
        }
        // Matching uses Locale.ROOT, so "put" also works. Any other method throws
        // IllegalStateException, which sends uploadFile into its cleanup path.
        val request = when (view.method.uppercase(Locale.ROOT)) {
            "PUT" -> putUploadRequest(body, view, mimeType)
            "POST" -> postUploadRequest(body, view, mimeType)
            else -> error("不支持的上传方式：${view.method}")
        }
        (if (useLongUploadTimeout) tiduanLongUploadOkHttpClient(okHttpClient) else okHttpClient).newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("上传文件失败：HTTP ${response.code}")
        }
    }

    private fun putUploadRequest(
        body: okhttp3.RequestBody,
        view: PresignedUploadView,
        mimeType: String,
    ): Request = Request.Builder()
        .url(view.url)
        .applyUploadHeaders(view.headers, mimeType)
        .put(body)
        .build()

    private fun postUploadRequest(
        body: okhttp3.RequestBody,
        view: PresignedUploadView,
        mimeType: String,
    ): Request {
        // A null fields map is treated as empty, leaving only the file part.
        val fields = view.fields.orEmpty()
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Every presigned form field is added before the file part.
        fields.forEach { (name, value) ->
            multipart.addFormDataPart(name, value)
        }
        multipart.addFormDataPart(
            name = "file",
            filename = fields["key"]?.substringAfterLast('/') ?: "upload.jpg",
            body = body,
        )
        return Request.Builder()
            .url(view.url)
            .applyUploadHeaders(view.headers, mimeType)
            .post(multipart.build())
            .build()
    }

    private fun Request.Builder.applyUploadHeaders(
        headers: Map<String, String>,
        mimeType: String,
    ): Request.Builder {
        // The check ignores case, so a presigned "content-type" header takes precedence and
        // mimeType is only a fallback.
        val hasContentType = headers.keys.any { it.equals("Content-Type", ignoreCase = true) }
        headers.forEach { (name, value) -> header(name, value) }
        if (!hasContentType) {
            header("Content-Type", mimeType)
        }
        return this
    }

    private companion object {
        const val JpegMimeType = "image/jpeg"
        const val Mp4MimeType = "video/mp4"
    }
}
