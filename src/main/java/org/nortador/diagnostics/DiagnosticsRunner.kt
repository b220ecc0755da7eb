/*
 * Runs a fixed list of checkers, either all in list order or one by its position in the list.
 */
package org.nortador.diagnostics

import org.nortador.diagnostics.models.CheckResult

class DiagnosticsRunner(private val checkers: List<Checker>){
    suspend fun check(): List<CheckResult> = checkers.map { it.check() }
    fun all(): List<Checker> = checkers
    suspend fun check(index: Int): CheckResult = checkers[index].check()
}
