/*
 * Immutable record of a user's connection, login and license flags, plus a nullable access token.
 */
package org.nortador.diagnostics.checkers

data class UserData(val connected: Boolean, val loggedIn: Boolean, val validLicense: Boolean, val accessToken: String?)
