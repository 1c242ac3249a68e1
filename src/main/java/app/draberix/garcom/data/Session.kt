/*
 * Keeps the login in encrypted shared preferences and hands out an access token, renewing it
 * through Api when close to expiry.
 */
package app.draberix.garcom.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.io.IOException

import org.json.JSONException

object Session {
  private fun prefs(ctx: Context): SharedPreferences = EncryptedSharedPreferences.create(
    ctx, "draberix_garcom_sessao",
    MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

  fun salvar(ctx: Context, s: Sessao) = prefs(ctx).edit()
    .putString("token", s.token).putString("email", s.email)
    .putString("refresh", s.refresh).putLong("expires", s.expires).apply()

  fun ler(ctx: Context): Sessao? {
    // If the encrypted preferences can't be opened, this counts as no session, so temSessao
    // returns false.
    val p = runCatching { prefs(ctx) }.getOrNull() ?: return null
    val tok = p.getString("token", null) ?: return null
    return Sessao(tok, p.getString("email", "") ?: "", p.getString("refresh", "") ?: "",
      p.getLong("expires", 0))
  }

  // Renews the token when it expires within the next minute
  @Throws(Api.Erro::class, IOException::class, JSONException::class)
  @Synchronized fun token(ctx: Context): String? {
    // Example: expires 1000 and now 950 gives 1010, so it renews; with a blank refresh the stored
    // token is returned as is.
    val s = ler(ctx) ?: return null
    if (s.expires <= System.currentTimeMillis() / 1000 + 60 && s.refresh.isNotBlank()) {
      val novo = Api.renovar(s.refresh, s.email); salvar(ctx, novo); return novo.token
    }
    return s.token
  }

  fun temSessao(ctx: Context) = ler(ctx) != null
  /**
   * Clears every key, so ler returns null afterwards.
   */
  fun sair(ctx: Context) = prefs(ctx).edit().clear().apply()
}
