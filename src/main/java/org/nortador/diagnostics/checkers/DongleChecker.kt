/*
 * Reports whether a dongle is connected, based on one reading from the provider. check uses the
 * connected flag as the pass or fail result and adds four detail lines, formatting the flag with
 * yesOrNo and the other values with dashesIfNoValue. configuration returns fixed messages and two
 * help links, and it does not depend on what check found.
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
import org.nortador.diagnostics.yesOrNo

class DongleChecker(
    private val dongleProvider: DongleProvider,
) : Checker {
    override suspend fun check(): CheckResult {
        // The provider is called only once, so the flag and all four detail lines come from the
        // same reading.
        val dongleInformation = dongleProvider.provide()
        val dongleOk = dongleInformation.connected
        val messages = listOf(
            "Dongle is connected: ${dongleOk.yesOrNo()}",
            "Dongle MAC: ${dongleInformation.macAddress.dashesIfNoValue()}",
            "Dongle firmware version: ${dongleInformation.firmwareVersion.dashesIfNoValue()}",
            "Dongle hardware version: ${dongleInformation.hardwareVersion.dashesIfNoValue()}"
        )
        // Only the connected flag decides the result; a missing MAC or version still passes as
        // long as the dongle is connected.
        return CheckResult(
            ok = dongleOk,
            errorIndex = 0,
            messages = messages
        )
    }

    /**
     * The two help links come out in list order: first the troubleshooting guide, then the teacher
     * guide.
     */
    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            messages = CheckerMessages(
                pass = "Dongle is connected",
                fail = listOf("Dongle is not connected"),
                startedOperation = "Checking dongle connection"
            ),
            helps = listOf(
                Help(
                    type = "link",
                    details = buildJsonObject {
                        put("url", "https://support.vendor.example/hc/en-gb/articles/1002-Troubleshooting-Guide")
                        put("title", "Troubleshooting guide for Nortador Origin")
                    }
                ),
                Help(
                    type = "link",
                    details = buildJsonObject {
                        put("url", "https://support.vendor.example/hc/en-gb/articles/1003-Quick-Start-Guide-for-Teachers")
                        put("title", "Teacher guide for Nortador Origin")
                    }
                )
            )
        )
    }
}
