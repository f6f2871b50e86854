/*
 * Event carrying a total count as a single Int.
 */
package com.fenrirex.core.events

class ImMessageCountEvent(val totalCount: Int)
