package com.elberia.tiduan.feature.home

/**
 * 本地照片草稿：保存照片的 URI 字符串与文件名。
 */
data class TiduanLocalPhotoDraft(
    val uriString: String,
    val fileName: String
)
