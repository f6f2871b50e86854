/*
 * Describes one page of paged results.
 */
package com.dorrirel.core.model

data class ApiPage(
        val pageIndex: Int,
        val pageSize: Int,
        val pageCount: Int,
        val totalCount: Int
) {
    /**
     * True until the last page: index 1 of 3 pages gives true, while index 2 gives false.
     */
    val hasMore: Boolean get() = pageIndex < pageCount - 1
}
