/*
 * Holds RCU firmware and hardware versions, either of which may be null.
 */
package org.nortador.diagnostics.checkers

data class RCUData(val firmwareVersion: String?, val hardwareVersion: String?)
