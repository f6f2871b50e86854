/*
 * Wraps a list of FileItem entries under the property phototList.
 */
package com.dorrirel.core.model

data class AddPhotoItem(
        var phototList: List<FileItem>
)
