/*
 * Holds one dongle snapshot, in which any text field may be null.
 */
package org.nortador.diagnostics.checkers

data class DongleInformation(val connected: Boolean, val macAddress: String?, val firmwareVersion: String?, val hardwareVersion: String?)
