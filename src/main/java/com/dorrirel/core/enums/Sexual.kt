/*
 * Three sex values, each carrying a Chinese label in desc.
 */
package com.dorrirel.core.enums

enum class Sexual(val desc: String) {
    male("男"),
    female("女"),
    doublesex("中性")
}
