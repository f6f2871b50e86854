/*
 * Pairs a captcha string with a uuid, and both are empty strings by default.
 */
package com.dorrirel.core.model

open class CaptchaResult(
        var captcha: String = "",
        var uuid: String = ""
) {
}
