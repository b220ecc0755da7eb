/*
 * Serializable result of a check: an ok flag, an error index and message strings.
 */
package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

@Serializable
data class CheckResult(val ok: Boolean, val errorIndex: Int, val messages: List<String>)
