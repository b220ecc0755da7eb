/*
 * Serializable checker settings that pair a CheckerMessages value with a list of Help entries.
 */
package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

@Serializable
data class CheckerConfig(val messages:CheckerMessages, val helps: List<Help>) {
}
