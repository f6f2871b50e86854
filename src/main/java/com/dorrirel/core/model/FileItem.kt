/*
 * Pairs a file id with its path; as a data class, equality compares both.
 */
package com.dorrirel.core.model

data class FileItem(
        var fileId: Long,
        var path: String
)
