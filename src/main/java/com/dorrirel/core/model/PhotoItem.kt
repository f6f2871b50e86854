/*
 * Pairs a numeric id with a path; equality compares both values.
 */
package com.dorrirel.core.model

data class PhotoItem(var id: Long, var path: String)
