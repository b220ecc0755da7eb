/*
 * Suspending source of a dongle snapshot, handed to DongleChecker.
 */
package org.nortador.diagnostics.checkers

interface DongleProvider {
    suspend fun provide(): DongleInformation
}
