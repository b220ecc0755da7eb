/*
 * Declares the suspendable check contract and the Yes/No and "---" formatters used in result
 * messages.
 */
package org.nortador.diagnostics

import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig

interface Checker {
    suspend fun check(): CheckResult
    fun configuration(): CheckerConfig
}

fun Boolean.yesOrNo(): String = if (this) "Yes" else "No"

fun String?.dashesIfNoValue(): String = this ?: "---"
