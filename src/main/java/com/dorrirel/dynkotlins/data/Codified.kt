/*
 * Maps enum constants to and from a serializable code. Decoding scans the enum's constants for the
 * first one whose code equals the given value, and the KClass extensions forward to Enums.
 */
package com.dorrirel.dynkotlins.data

import java.io.Serializable
import kotlin.jvm.java
import kotlin.reflect.KClass

interface Codified<out TCode: Serializable> {
    val code: TCode

    object Enums {
        @Throws(Throwable::class)
        fun <T, TCode> decode(cls: Class<out T>, code: TCode): T where T: Enum<T>, T: Codified<TCode>, TCode: Serializable {
            // Uses first, so it throws NoSuchElementException when nothing matches; with codes 1
            // and 2, decoding 3 fails.
            return cls.enumConstants.first { it.code == code }
        }
        fun <T, TCode> tryDecode(cls: Class<out T>, code: TCode?): T? where T: Enum<T>, T: Codified<TCode>, TCode: Serializable {
            // Returns null instead of throwing, and a null code matches nothing because code is
            // non-null.
            return cls.enumConstants?.firstOrNull { it.code == code }
        }
    }
}
@Throws(Throwable::class)
fun <T, TCode> KClass<T>.decode(code: TCode): T where T: Enum<T>, T: Codified<TCode>, TCode: Serializable = Codified.Enums.decode(this.java, code)
fun <T, TCode> KClass<T>.tryDecode(code: TCode?): T? where T: Enum<T>, T: Codified<TCode>, TCode: Serializable = Codified.Enums.tryDecode(this.java, code)
