/*
 * Supplies the Nortador host names and ports that CommonWhitelistChecker checks, under the
 * "Nortador" label and with the given proxy provider.
 */
package org.nortador.diagnostics.checkers

import org.nortador.diagnostics.network.ProxyConfigurationProvider

class NortadorWhitelistChecker(
    proxyConfigurationProvider: ProxyConfigurationProvider
) : CommonWhitelistChecker("Nortador",proxyConfigurationProvider) {

    /**
     * The rest-api host appears twice, and mapOf keeps one entry for it, so the map holds six
     * distinct hosts, all on port 443.
     */
    override val domains: Map<String, Int> = mapOf(
        "rest-api.vendor-cloud.example" to 443,
        "workflows.vendor-cloud.example" to 443,
        "ws-api.vendor-cloud.example" to 443,
        "rest-api.vendor-cloud.example" to 443,
        "chat.vendor-cloud.example" to 443,
        "clogin.vendor-cloud.example" to 443,
        "tts.vendor-cloud.example" to 443,
    )

}
