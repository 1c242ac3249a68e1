/*
 * Tests Regras: centavos rounds to whole cents (45.505 to 4551, 0.004 to 0) and rejects negative,
 * NaN, infinite and too large values, while calcularTroco works in cents and rejects a payment
 * below the total.
 */
package app.draberix.garcom

import app.draberix.garcom.data.Regras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RegrasTest {
  @Test fun centavosArredondaELimita() {
    assertEquals(listOf(4551L, 1L, 0L, 9_007_199_254_740_990L),
      listOf(45.505, 0.005, 0.004, 90_071_992_547_409.9).map(Regras::centavos))
    for (v in listOf(-0.01, Double.NaN, Double.POSITIVE_INFINITY, 90_071_992_547_410.0))
      assertThrows(IllegalArgumentException::class.java) { Regras.centavos(v) }
  }

  @Test fun trocoEmCentavos() {
    assertEquals(2.65, Regras.calcularTroco(7.35, 10.0), 0.0)
    assertEquals(0.0, Regras.calcularTroco(45.5, 45.5), 0.0)
    assertThrows(IllegalArgumentException::class.java) { Regras.calcularTroco(45.5, 45.49) }
  }
}
