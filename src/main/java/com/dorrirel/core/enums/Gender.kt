/*
 * Gender choices with Chinese labels; name() returns the lowercase identifier.
 */
package com.dorrirel.core.enums

enum class Gender(val desc: String) {
    unknown("未知"),
    male("男"),
    female("女"),
    secret("保密")
}
