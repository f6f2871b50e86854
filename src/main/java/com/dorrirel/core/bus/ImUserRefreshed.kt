/*
 * Defines a class holding one read-only user id string and no other state.
 */
package com.dorrirel.core.bus

class ImUserRefreshed(val userId: String)
