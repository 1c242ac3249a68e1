/*
 * Tests the ready-order flow; setUp marks orders 1 and 3 as ready directly in the backend rows.
 * One test marks an order as picked up from the Prontos screen and checks that a second tap on the
 * old button is refused. The others drive ProntosService through Robolectric and read its private
 * player and job fields by reflection, checking that notification 2 and the sound follow the ready
 * orders and that nothing starts once the service is destroyed mid-query.
 */
package app.draberix.garcom

import android.app.NotificationManager
import android.media.MediaPlayer
import app.draberix.garcom.data.Api
import app.draberix.garcom.data.ProntosService
import app.draberix.garcom.data.Session
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class ProntosTest {
  /**
   * These are the backend's own row objects, so changing them changes what the backend serves.
   */
  private lateinit var prontos: List<JSONObject>

  @Before fun setUp() {
    iniciar()
    prontos = Backend.linhas("ws_pedidos").filter { it.getLong("id") in listOf(1L, 3L) }
    prontos.forEach { it.put("status", "Disponível para Retirada") }
  }

  @Test fun marcaRetirado() {
    val a = abrir().entrar("garcom@loja.com", "garcom123")
    a.tocar("Prontos")
    a.ver("Mesa 5 · pedido 3 · Retirado")
    // Keeps the button view itself so it can be tapped again after the list is rebuilt without it.
    val b = views(a.window.decorView).first { (it as? android.widget.TextView)?.text == "Mesa 3 · pedido 1 · Retirado" }
    b.performClick()
    ate { a.textos().none { it.startsWith("Mesa 3 · pedido 1") } }
    a.ver("Mesa 5 · pedido 3")
    assertFalse(prontos[0].isNull("garcom_retirado_em"))
    // The detached button still points at order 1, already marked, so the second update must be
    // refused.
    b.performClick()
    a.ver("Pedido já atualizado. Atualize a lista.")
  }

  @Test fun servicoTocaEAquietaComOsProntos() {
    val ctx = RuntimeEnvironment.getApplication()
    Session.salvar(ctx, Api.login("garcom@loja.com", "garcom123"))
    val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    val s = Robolectric.buildService(ProntosService::class.java).create().startCommand(0, 1)
    // player is private; reflection lets the test see whether sound was started.
    val player = ProntosService::class.java.getDeclaredField("player").apply { isAccessible = true }
    // The title joins both ready tables, and the sound must start too.
    ate { nm.getNotification(2)?.let { shadowOf(it).contentTitle } == "Mesa 3 pronta para retirar · Mesa 5 pronta para retirar" &&
      player.get(s.get()) != null }
    assertTrue((player.get(s.get()) as MediaPlayer).isPlaying)
    // With the orders table gone, the notification must clear; putting it back must bring it and
    // the sound back.
    val pedidos = Backend.dados.remove("ws_pedidos")
    ate { nm.getNotification(2) == null }
    Backend.dados.put("ws_pedidos", pedidos)
    ate { nm.getNotification(2) != null && player.get(s.get()) != null }
    // Setting garcom_retirado_em on both ready orders leaves nothing to pick up, so notification
    // and sound must both stop.
    prontos.forEach { it.put("garcom_retirado_em", "2026-12-16T22:00:00Z") }
    ate { nm.getNotification(2) == null && player.get(s.get()) == null }
    s.destroy()
  }

  @Test fun servicoDestruidoDuranteConsultaNaoTocaMais() {
    val ctx = RuntimeEnvironment.getApplication()
    Session.salvar(ctx, Api.login("garcom@loja.com", "garcom123"))
    val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    val d = Backend.dados
    val (dentro, solta) = CountDownLatch(1) to CountDownLatch(1)
    // getJSONArray signals the first backend read and then blocks until released, so the service
    // can be destroyed while its query is still running.
    Backend.dados = object : JSONObject(d.toString()) {
      override fun getJSONArray(k: String) = d.getJSONArray(k).also { dentro.countDown(); solta.await() }
    }
    val s = Robolectric.buildService(ProntosService::class.java).create().startCommand(0, 1)
    val campo = { n: String -> ProntosService::class.java.getDeclaredField(n).apply { isAccessible = true } }
    dentro.await()
    s.destroy()
    solta.countDown()
    // Waits for the service's coroutine to finish before checking that neither sound nor
    // notification was started after destroy.
    runBlocking { (campo("job").get(s.get()) as Job).join() }
    assertNull(campo("player").get(s.get()))
    assertNull(nm.getNotification(2))
  }
}
