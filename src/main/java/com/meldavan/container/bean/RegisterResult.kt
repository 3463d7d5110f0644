/*
 * Registration outcomes: tokens on success or a message on failure, each defaulting to empty.
 */
package com.meldavan.container.bean

data class RegisterSuccess(val token: String = "", val tokenChat: String = "")

data class RegisterFailed(val message: String = "")
