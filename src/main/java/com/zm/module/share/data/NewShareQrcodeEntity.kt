/*
 * Wraps one Entity with an integer switch that defaults to 1 when not passed.
 */
package com.zm.module.share.data

data class NewShareQrcodeEntity(
    val switch: Int = 1,
    val data: Entity
)
