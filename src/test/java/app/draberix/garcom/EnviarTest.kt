/*
 * Tests sending an order for table 7: an empty pad is refused, quantity and note build the pad
 * text, and the stored row carries the table, origin, status, item JSON with unit prices and an
 * HTML summary. A second test makes an item unavailable after it was added and checks that the
 * send is refused and no row is added.
 */
package app.draberix.garcom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class EnviarTest {
  @Before fun setUp() = iniciar()

  private fun mesa7() = abrir().entrar("garcom@loja.com", "garcom123").apply {
    ver("Mesa 3 ·"); digitar("Número da mesa", "7"); tocar("Abrir")
  }

  @Test fun enviaPedidoParaMesa() {
    val a = mesa7()
    a.tocar("Enviar")
    a.ver("Adicione itens.")
    a.digitar("Quantidade", "2")
    a.digitar("Observação", "sem cebola")
    a.tocar("Pizza ·")
    a.tocar("Suco ·")
    a.ver("2x Pizza sem cebola\n1x Suco")
    a.tocar("Enviar")
    a.ver("Pedido 7 · ")
    a.ver("Total R$ 58,50")
    // The backend appends inserted rows, so the new order is the last one.
    val p = Backend.linhas("ws_pedidos").last()
    assertEquals(listOf(7, "garcom", "Aberto"), listOf(p.get("mesa"), p.get("origem"), p.get("status")))
    assertEquals(
      """[{"nome":"Pizza","qtd":2,"unit":25,"obs":"sem cebola"},{"nome":"Suco","qtd":1,"unit":8.5,"obs":""}]""",
      p.getJSONArray("itens_json").toString()
    )
    val resumo = p.getString("resumo_pedidos")
    assertTrue(resumo, resumo.startsWith("2x Pizza<br />") && "R$ 50,00<br /><b>Observação:</b> sem cebola<br /><br />1x Suco" in resumo)
  }

  @Test fun recusaItemQueFicouIndisponivel() {
    val a = mesa7()
    a.tocar("Pizza ·")
    // Edits the backend row directly after the item is already on the pad, so the menu on screen
    // no longer matches.
    Backend.linhas("ws_itens")[0].put("disponivel", 0)
    a.tocar("Enviar")
    a.ver("Item indisponível. Revise a comanda.")
    assertEquals(6, Backend.linhas("ws_pedidos").size)
  }
}
