/*
 * Stored login: tokens, email and expiry in epoch seconds.
 */
package app.draberix.garcom.data

data class Sessao(val token: String, val email: String, val refresh: String, val expires: Long)
