package com.elberia.tiduan.feature.home

/**
 * 本地视频草稿：保存视频的 URI 字符串、文件名、MIME 类型及可选的识别结果草稿。
 */
data class TiduanLocalVideoDraft(
    val uriString: String,
    val fileName: String,
    val mimeType: String,
    val recognitionDraft: TiduanRecognitionResultDraft? = null
)
