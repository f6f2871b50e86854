/*
 * Connection state from ImService, with a resumability flag and an optional error.
 */
package com.fenrirex.core.events

class ImConnectEvent(val connected: Boolean, val resumable: Boolean, val error: String? = null)
