/*
 * Serializable check texts, where fail lists texts chosen by errorIndex.
 */
package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

@Serializable
data class CheckerMessages(val pass: String, val fail: List<String>, val startedOperation: String)
