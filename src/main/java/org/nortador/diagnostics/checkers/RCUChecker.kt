/*
 * Reads RCU data from an RCUProvider and reports its firmware and hardware versions. The check
 * passes only when a firmware version is present, and a missing hardware version alone does not
 * fail it. configuration() gives the texts shown while the check runs and afterwards, plus two
 * help links.
 */
package org.nortador.diagnostics.checkers

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.dashesIfNoValue
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help

class RCUChecker(
    private val rcuProvider: RCUProvider
) : Checker {

    override suspend fun check(): CheckResult {
        val rcu = rcuProvider.provide()
        // Success depends only on firmwareVersion being non-null; either missing value is shown
        // through dashesIfNoValue instead of being left blank.
        return CheckResult(
            ok = rcu.firmwareVersion != null,
            0,
            listOf(
                "RCU firmware version: ${rcu.firmwareVersion.dashesIfNoValue()}",
                "RCU hardware version: ${rcu.hardwareVersion.dashesIfNoValue()}",
            )
        )
    }

    /**
     * Only one fail text is defined, matching the constant 0 that check() always passes.
     */
    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                pass = "RCU data pulled successfully",
                fail = listOf(
                    "Could not pull RCU data, it probably is not paired with the Dongle"
                ),
                startedOperation = "Checking RCU data"
            ),
            helps = listOf(
                Help(
                    type = "link",
                    details = buildJsonObject {
                        // Both help entries use the "link" type, with url and title keys in their
                        // details.
                        put("url", "https://helpcenter.example/hc/en-gb/articles/troubleshooting-guide")
                        put("title", "Troubleshooting guide for Nortador Origin")
                    }
                ),
                Help(
                    type = "link",
                    details = buildJsonObject {
                        put("url", "https://helpcenter.example/hc/en-gb/articles/quick-start-guide-for-teachers")
                        put("title", "Teacher guide for Nortador Origin")
                    }
                )
            )
        )
}
