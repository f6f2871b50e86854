/*
 * Generic response envelope that pairs a numeric code with an optional message, a payload of type
 * T and paging info.
 */
package com.dorrirel.core.model

data class ApiResult<T>(
        val code: Long,
        val message: String?,
        val result: T?,
        val page: ApiPage?
)
