/*
 * Suspending source of RCUData, handed to RCUChecker.
 */
package org.nortador.diagnostics.checkers

interface RCUProvider {
    suspend fun provide(): RCUData
}
