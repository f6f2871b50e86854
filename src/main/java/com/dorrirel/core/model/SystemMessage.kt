/*
 * Data class for one message; only createtime is nullable, and equality compares all five fields.
 */
package com.dorrirel.core.model

import com.dorrirel.core.enums.SystemMessageType

import java.util.Date

data class SystemMessage (
        var id: Long,
        var enRead: Boolean,
        var type: SystemMessageType,
        var createtime: Date?,
        var content: String
)
