/*
 * Resets the local backend, the in-memory key store and media playback before each test, launches
 * MainActivity, and finds views by text prefix or hint to type, tap and check. ate() polls by
 * idling the main looper, because results arrive from background threads through runOnUiThread.
 */
package app.draberix.garcom

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.draberix.garcom.ui.MainActivity
import java.net.URI
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.AndroidKeyStore
import stubs.Backend

fun iniciar() {
  // Serves the backend on the port of the configured URL, so the app's own HTTP calls reach it.
  Backend.iniciar(URI(BuildConfig.SUPABASE_URL).port)
  AndroidKeyStore.instalar()
  // Registers media info for every data source, 1000 ms long with no preparation delay, so the
  // service's player can play under Robolectric.
  ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
}

fun abrir(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun ate(c: () -> Boolean) {
  // Up to 400 rounds of 25 ms, about 10 s, idling the main looper each time so posted UI updates
  // run.
  repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (c()) return; Thread.sleep(25) }
  fail("Tela não chegou ao esperado")
}

fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/**
 * Edit fields appear as "[hint] text", so the list printed on a failure shows them too.
 */
fun MainActivity.textos() = views(window.decorView).mapNotNull { if (it is EditText) "[${it.hint}] ${it.text}" else (it as? TextView)?.text?.toString() }

/**
 * Matches by prefix; on timeout the failure lists every text on screen.
 */
fun MainActivity.ver(t: String) = try { ate { textos().any { it.startsWith(t) } } } catch (e: AssertionError) { throw AssertionError("$t: ${textos()}") }

fun MainActivity.tocar(t: String) {
  ver(t); views(window.decorView).first { (it as? TextView)?.text?.startsWith(t) == true }.performClick()
}

fun MainActivity.digitar(dica: String, valor: String) =
  views(window.decorView).filterIsInstance<EditText>().first { it.hint == dica }.setText(valor)

fun MainActivity.entrar(email: String, senha: String) = apply {
  digitar("E-mail", email); digitar("Senha", senha); tocar("Entrar")
}
