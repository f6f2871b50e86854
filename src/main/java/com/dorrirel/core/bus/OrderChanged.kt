/*
 * Defines a class holding one read-only Long id and no other state.
 */
package com.dorrirel.core.bus

class OrderChanged(val id: Long)
