/*
 * Event carrying display fields and an Intent for a received message.
 */
package com.fenrirex.core.events

import android.content.Intent

class ImMessageReceivedEvent(val name: String?, val content: String?, val unreadCount: Int, val avatar: String?, val intent: Intent)
