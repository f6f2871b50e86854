/*
 * Complaint payload with text content, an optional order id, a ComplainType and attached FileItem
 * photos.
 */
package com.dorrirel.core.model

import com.dorrirel.core.enums.ComplainType

data class ComplainRequest(
        var content: String,
        var orderId: Long?,
        var type: ComplainType,
        var photos: List<FileItem>
)
