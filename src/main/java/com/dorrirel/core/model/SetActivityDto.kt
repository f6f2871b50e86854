/*
 * Wraps a required list of SetActivityItem, which has no default.
 */
package com.dorrirel.core.model

open class SetActivityDto constructor(var activities: List<SetActivityItem>)
