/*
 * Null-safe text checks; the contract lets callers smart-cast the receiver to non-null after
 * hasText returns true.
 */
@file:OptIn(ExperimentalContracts::class)

package util

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

fun CharSequence?.hasText(): Boolean {
    contract { returns(true) implies (this@hasText != null) }
    return !isNullOrBlank()
}

fun CharSequence?.hasNoText() = !hasText()
