/*
 * Tests the per-table sums on the list, table 3's order lines with local times, Back returning to
 * the list, the prompt for an empty table number and an empty table 9 with a zero total.
 */
package app.draberix.garcom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MesasTest {
  @Before fun setUp() = iniciar()

  @Test fun mostraMesasEContaDaMesa() {
    val a = abrir().entrar("garcom@loja.com", "garcom123")
    a.ver("Mesa 3 · R$ 45,50")
    a.ver("Mesa 5 · R$ 20,00")
    assertEquals(2, a.textos().count { it.startsWith("Mesa ") })
    a.tocar("Mesa 3 ·")
    a.ver("Pedido 1 · 16/12 19:05 · Aberto · R$ 30,00")
    a.ver("Pedido 2 · 16/12 19:40 · Aberto · R$ 15,50")
    assertEquals(2, a.textos().count { it.startsWith("Pedido") })
    // Back on a table screen rebuilds the list because sub is true.
    a.onBackPressed()
    a.tocar("Abrir")
    a.ver("Informe o número da mesa.")
    a.digitar("Número da mesa", "9")
    a.tocar("Abrir")
    a.ver("Total R$ 0,00")
    assertFalse(a.textos().any { it.startsWith("Pedido") })
  }
}
