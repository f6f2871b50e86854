/*
 * Twelve zodiac signs with Chinese labels; declaration order fixes ordinal, so aquarius is ordinal
 * zero.
 */
package com.dorrirel.core.enums

enum class Zodiac(val desc: String) {
    aquarius("水瓶座"),
    pisces("双鱼座"),
    aries("白羊座"),
    taurus("金牛座"),
    gemini("双子座"),
    cancer("巨蟹座"),
    leo("狮子座"),
    virgo("处女座"),
    libra("天秤座 "),
    scorpio("天蝎座"),
    sagittarius("射手座"),
    capricornus("摩羯座")
}
