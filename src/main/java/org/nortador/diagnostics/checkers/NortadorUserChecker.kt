/*
 * Reports whether the user from a UserProvider is connected, logged in and licensed, and passes
 * only when all three hold. When the user is logged in and has an access token, it also decodes
 * the token's claims and adds the subject and group list after the three status lines.
 * configuration() supplies the pass, fail and in-progress texts and one text help entry.
 */
package org.nortador.diagnostics.checkers

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.yesOrNo
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help

class NortadorUserChecker(private val userProvider: UserProvider) : Checker {
    override suspend fun check(): CheckResult {
        val user = userProvider.provide()

        val connected = user.connected

        val loggedIn = user.loggedIn

        val validLicense = user.validLicense

        // All three flags must be true, so a connected, logged-in user without a valid license
        // still fails.
        val success = connected && loggedIn && validLicense
        val messages = mutableListOf<String>()
        if(loggedIn) {
            // A null token is skipped, so such a user gets only the three status lines.
            user.accessToken?.let { token ->
                // The access token is a JWT; its second part holds the claims as Base64url-encoded JSON
                val parts = token.split('.')
                // The URL-safe decoder matches the Base64url encoding of the segment, and the
                // decoded bytes are read with the platform default charset.
                val claims = String(Base64.getUrlDecoder().decode(parts[1]))
                val jsonObject = Json.parseToJsonElement(claims).jsonObject
                // A missing sub claim leaves subject null, and the message then shows the text
                // "null".
                val subject = jsonObject["sub"]?.jsonPrimitive?.content
                // A missing groups claim gives an empty list, so the claims line then ends right
                // after the colon.
                val cognitoGroups = jsonObject["cognito:groups"]?.jsonArray?.map { it.jsonPrimitive.content } ?: listOf()
                messages.add("User subject identifier is: $subject")
                messages.add("User claims are: ${cognitoGroups.joinToString()}")
            }
        }
        // Status lines always come first, followed by any lines taken from the token.
        return CheckResult(
            success,
            0,
            listOf(
                "Is user connected: ${connected.yesOrNo()}",
                "Is user logged in: ${loggedIn.yesOrNo()}",
                "Does user have valid license: ${validLicense.yesOrNo()}",
            ) + messages,
        )
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                pass = "The user is a part of the Nortador Cloud",
                fail = listOf(
                    "The user is not logged in to the Nortador Cloud, or does not have a valid license"
                ),
                startedOperation = "Checking whether user is part of the Nortador Cloud"
            ),
            helps = listOf(
                Help(
                    type = "text",
                    details = buildJsonObject {
                        put("title", "Log in using the Nortador Origin App")
                    }
                )
            )

        )
}
