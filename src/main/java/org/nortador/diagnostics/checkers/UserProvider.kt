/*
 * Supplies UserData through a suspend function, so callers must be coroutines or other suspend
 * functions.
 */
package org.nortador.diagnostics.checkers

interface UserProvider {
    suspend fun provide(): UserData
}
