/*
 * Staff access check and money arithmetic that rounds amounts half-up to whole cents before
 * comparing or subtracting.
 */
package app.draberix.garcom.data

import java.math.BigDecimal
import java.math.RoundingMode

object Regras {
  fun acessoEquipe(papel: String, admin: Boolean = false): Boolean =
    !admin && papel in listOf("garcom", "gerente")

  fun centavos(v: Double): Long {
    require(v.isFinite() && v >= 0 && v <= 90_071_992_547_409.91) {
      "Informe valores monetários válidos."
    }
    return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP)
      .movePointRight(2).longValueExact()
  }

  /**
   * Example: total 10.50 and received 20 give 1050 and 2000 cents, so change is 9.5; less received
   * throws.
   */
  fun calcularTroco(total: Double, recebido: Double): Double {
    val totalCentavos = centavos(total)
    val recebidoCentavos = centavos(recebido)
    require(recebidoCentavos >= totalCentavos) { "O valor recebido é menor que o total da conta." }
    return (recebidoCentavos - totalCentavos) / 100.0
  }
}
