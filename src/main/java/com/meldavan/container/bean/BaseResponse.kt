/*
 * A reply envelope: a numeric code beside the typed data payload.
 */
package com.meldavan.container.bean

data class BaseResponse<T>(val code: Int, val data: T)
