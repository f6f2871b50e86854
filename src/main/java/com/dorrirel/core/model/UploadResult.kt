/*
 * Data class of six upload fields; none is nullable or has a default.
 */
package com.dorrirel.core.model

data class UploadResult (
        var filename: String,
        var filepath: String,
        var size: Long,
        var contentType: String,
        var md5: String,
        var fileId: Long
)
