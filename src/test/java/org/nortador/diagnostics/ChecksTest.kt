/*
 * Exercises the runner and the checkers that need no network, feeding each checker a stub provider
 * that returns whatever value it was built with. The three builders below let each test fix
 * exactly what a checker reads. The assertions cover pass or fail, the exact message lines, and
 * the JSON shape of every checker configuration and of a CheckResult.
 */
package org.nortador.diagnostics

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

import org.nortador.diagnostics.checkers.*
import org.nortador.diagnostics.models.CheckResult

/**
 * Each provide() call returns the same instance it was given.
 */
fun dongle(info: DongleInformation) = DongleChecker(object : DongleProvider {
    override suspend fun provide() = info
})

fun rcu(data: RCUData) = RCUChecker(object : RCUProvider {
    override suspend fun provide() = data
})

fun user(data: UserData) = NortadorUserChecker(object : UserProvider {
    override suspend fun provide() = data
})

class ChecksTest {
    @Test
    fun `runner runs every checker in order, lists them and runs one by index`() = runBlocking {
        // The dongle is connected, so that check passes; the RCU has no firmware version, so it
        // fails, giving [true, false].
        val checkers = listOf(dongle(DongleInformation(true, null, null, null)), rcu(RCUData(null, null)))
        val runner = DiagnosticsRunner(checkers)
        assertEquals(listOf(true, false), runner.check().map { it.ok })
        // all() returns the very list passed in, not a copy.
        assertSame(checkers, runner.all())
        // check(1) runs only the second checker, and its null firmware prints as dashes.
        assertEquals("RCU firmware version: ---", runner.check(1).messages[0])
    }

    @Test
    fun `every configuration and a result encode to JSON`() {
        // A proxy with no upstream is enough here, because only configuration() is called and no
        // check runs.
        val proxy = TestProxy(null)
        val configs = listOf(
            user(UserData(false, false, false, null)), dongle(DongleInformation(false, null, null, null)), rcu(RCUData(null, null)),
            SpeedChecker(1, 1, proxy), AWSWhitelistChecker(proxy), NortadorWhitelistChecker(proxy),
        ).map { Json.parseToJsonElement(Json.encodeToString(it.configuration())).jsonObject }
        configs.forEach { config ->
            assertEquals(setOf("pass", "fail", "startedOperation"), config["messages"]!!.jsonObject.keys)
            config["helps"]!!.jsonArray.forEach { assertEquals(setOf("type", "details"), it.jsonObject.keys) }
        }
        // the speed check's errorIndex 1 indexes its second fail message
        assertEquals(2, configs[3]["messages"]!!.jsonObject["fail"]!!.jsonArray.size)
        // The literal fixes both the field names and their order.
        assertEquals("""{"ok":false,"errorIndex":1,"messages":["down"]}""", Json.encodeToString(CheckResult(false, 1, listOf("down"))))
    }

    @Test
    fun `user check reads the access token's subject and groups when logged in`() = runBlocking {
        // Only the middle segment carries claims, as unpadded URL-safe base64 JSON; the header and
        // signature are arbitrary text.
        val claims = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"sub":"user-7","cognito:groups":["teachers","admins"]}""".toByteArray())
        val result = user(UserData(true, true, true, "header.$claims.signature")).check()
        assertEquals(true, result.ok)
        // Groups are joined with ", " in token order.
        assertEquals(
            listOf(
                "Is user connected: Yes", "Is user logged in: Yes", "Does user have valid license: Yes",
                "User subject identifier is: user-7", "User claims are: teachers, admins",
            ),
            result.messages
        )
    }

    @Test
    fun `user check fails without login or license, and does not read the token when logged out`() = runBlocking {
        // The user is logged out and the token is not JWT-shaped, yet only three lines come back,
        // so the token is never parsed here.
        val loggedOut = user(UserData(true, false, true, "not-a-jwt")).check()
        assertEquals(false, loggedOut.ok)
        assertEquals(listOf("Yes", "No", "Yes"), loggedOut.messages.map { it.substringAfter(": ") })
        val unlicensed = user(UserData(true, true, false, null)).check()
        assertEquals(false, unlicensed.ok)
        // The user is logged in but the token is null, so only the three status lines appear.
        assertEquals(3, unlicensed.messages.size)
    }

    @Test
    fun `dongle check shows a present dongle and dashes for an absent one`() = runBlocking {
        val present = dongle(DongleInformation(true, "AA:BB:CC:DD:EE:FF", "2.1.0", "B3")).check()
        assertEquals(true, present.ok)
        assertEquals(listOf("Yes", "AA:BB:CC:DD:EE:FF", "2.1.0", "B3"), present.messages.map { it.substringAfter(": ") })
        val absent = dongle(DongleInformation(false, null, null, null)).check()
        assertEquals(false, absent.ok)
        // Each null field prints as "---".
        assertEquals(listOf("Dongle is connected: No", "Dongle MAC: ---", "Dongle firmware version: ---", "Dongle hardware version: ---"), absent.messages)
    }

    @Test
    fun `RCU check passes only when its firmware version is known`() = runBlocking {
        val paired = rcu(RCUData("1.4", null)).check()
        assertEquals(true, paired.ok)
        assertEquals(listOf("RCU firmware version: 1.4", "RCU hardware version: ---"), paired.messages)
        // A known hardware version does not make up for a missing firmware version.
        assertEquals(false, rcu(RCUData(null, "H2")).check().ok)
    }
}
