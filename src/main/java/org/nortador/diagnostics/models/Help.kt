/*
 * Serializable help entry made of a type name and free-form JSON details.
 */
package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Help(val type: String, val details: JsonObject)
