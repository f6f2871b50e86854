/*
 * Checks that decode and tryDecode map codes to enum constants, with tryDecode answering null for
 * unknown or null codes and decode throwing.
 */
package com.dorrirel.dynkotlins.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CodifiedTest {
    /**
     * Codes 1 and 2 exist, so code 3 is the miss.
     */
    enum class Level(override val code: Int) : Codified<Int> { Low(1), High(2) }

    @Test
    fun decodeFindsTheConstantByItsCodeAndTryDecodeGivesNullForAMiss() {
        assertEquals(Level.High, Level::class.decode(2))
        assertEquals(Level.Low, Level::class.tryDecode(1))
        assertNull(Level::class.tryDecode(3))
        assertNull(Level::class.tryDecode(null))
    }

    @Test(expected = NoSuchElementException::class)
    fun decodeThrowsForAnUnknownCode() {
        Level::class.decode(3)
    }
}
