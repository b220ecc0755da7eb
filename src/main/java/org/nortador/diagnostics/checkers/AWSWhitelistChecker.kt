/*
 * Gives the shared reachability check six hosts, all on port 443, in two regions, and labels every
 * message with the name passed to the base class.
 */
package org.nortador.diagnostics.checkers

import org.nortador.diagnostics.network.ProxyConfigurationProvider

class AWSWhitelistChecker(proxyConfigurationProvider: ProxyConfigurationProvider) : CommonWhitelistChecker("AWS", proxyConfigurationProvider) {
    /**
     * Map keys are unique, so a repeated host would keep only its last port.
     */
    override val domains: Map<String, Int> = mapOf(
        "logs.us-east-1.amazonaws.com" to 443,
        "cognito-identity.us-east-1.amazonaws.com" to 443,
        "sts.us-east-1.amazonaws.com" to 443,
        "cognito-idp.us-east-1.amazonaws.com" to 443,
        "cognito-idp.eu-west-1.amazonaws.com" to 443,
        "cognito-identity.eu-west-1.amazonaws.com" to 443
    )
}
