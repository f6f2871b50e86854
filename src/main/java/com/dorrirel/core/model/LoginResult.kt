/*
 * Holds a login response: user id as a string, a session token and a separate IM token.
 */
package com.dorrirel.core.model

data class LoginResult(
        var id: String,
        var token: String,
        var imToken: String
)
