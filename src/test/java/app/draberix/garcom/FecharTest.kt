/*
 * Tests closing a table's bill: cash with change, then a refused low amount, a refused close after
 * a new order arrives behind the screen, and a Pix close with no amount. The fechar extension
 * opens the table, picks the payment type by Spinner position, types the amount and taps the
 * button; the checks read the backend rows directly.
 */
package app.draberix.garcom

import android.widget.Spinner
import app.draberix.garcom.data.Api
import app.draberix.garcom.data.Linha
import app.draberix.garcom.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class FecharTest {
  @Before fun setUp() = iniciar()

  private fun pedido(id: Long) = Backend.linhas("ws_pedidos").first { it.getLong("id") == id }

  /**
   * forma is the Spinner position: 0 is Dinheiro and 1 is Pix, in the order MainActivity lists
   * them.
   */
  private fun MainActivity.fechar(mesa: String, recebido: String, forma: Int = 0) {
    tocar(mesa)
    // Waits for the table screen to load before touching its views.
    ver("Total")
    views(window.decorView).filterIsInstance<Spinner>().first().setSelection(forma)
    digitar("Valor recebido", recebido)
    tocar("Fechar conta")
  }

  @Test fun fechaContaEmDinheiroComTroco() {
    val a = abrir().entrar("garcom@loja.com", "garcom123")
    a.fechar("Mesa 3 ·", "50,00")
    // Table 3 totals R$ 45,50, so 50,00 received leaves 4,50 change.
    a.ver("Troco R$ 4,50")
    a.ver("Mesa 5 ·")
    assertFalse(a.textos().any { it.startsWith("Mesa 3 ·") })
    for (id in listOf(1L, 2L)) {
      val p = pedido(id)
      assertEquals(listOf("Finalizado", "pago", "Dinheiro", 4.5),
        listOf(p.get("status"), p.get("pagamento_status"), p.get("forma_pagamento"), p.get("valor_troco")))
    }
    assertEquals("Aberto", pedido(6).get("status"))
  }

  @Test fun recusaPoucoDinheiroEContaMudadaEFechaEmPix() {
    val a = abrir().entrar("garcom@loja.com", "garcom123")
    a.fechar("Mesa 3 ·", "40")
    a.ver("O valor recebido é menor que o total da conta.")
    // Adds an order to table 3 without refreshing the screen, so the orders it loaded are out of
    // date.
    Api(a).enviar(1, 3, listOf(Linha(2, 1, "")))
    a.digitar("Valor recebido", "50")
    a.tocar("Fechar conta")
    a.ver("A conta mudou. Atualize antes de fechar.")
    assertEquals(listOf("Aberto", "Aberto"), listOf(pedido(1).get("status"), pedido(2).get("status")))
    a.onBackPressed()
    // A blank amount becomes 0.0, which a Pix close accepts, and no change is shown.
    a.fechar("Mesa 5 ·", "", 1)
    a.ver("Conta fechada")
    assertEquals(listOf("Finalizado", "Pix", 0.0), listOf(pedido(3).get("status"), pedido(3).get("forma_pagamento"), pedido(3).getDouble("valor_troco")))
  }
}
