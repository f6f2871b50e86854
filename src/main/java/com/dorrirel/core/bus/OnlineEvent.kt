/*
 * Defines a class holding one read-only online flag and no other state.
 */
package com.dorrirel.core.bus

class OnlineEvent(val online: Boolean)
