/*
 * Builds every screen of a waiter's app in code on one vertical LinearLayout: login, the table
 * list, one table's orders with an order pad and bill closing, and the list of ready orders. Each
 * screen starts with limpar(), which swaps in a fresh layout and message line, then adds views
 * through texto(), botao() and campo(). Server calls go through bg(), which runs them on a new
 * thread and hands the result back on the UI thread only while the same screen is still shown;
 * failures go to msg. The store id is cached in loja after the first lookup and reset to 0 on
 * logout.
 */
package app.draberix.garcom.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import app.draberix.garcom.data.Api
import app.draberix.garcom.data.Linha
import app.draberix.garcom.data.ProntosService
import app.draberix.garcom.data.Regras
import app.draberix.garcom.data.Session

import java.util.Locale

import org.json.JSONObject

class MainActivity : Activity() {
  private val api by lazy { Api(this) }
  private lateinit var tela: LinearLayout
  private lateinit var msg: TextView
  /**
   * Cached store id; 0 means not fetched yet, and lojaId() fills it on first use.
   */
  private var loja = 0L
  /**
   * True on the table and ready-order screens, where Back rebuilds the table list instead of
   * closing the activity.
   */
  private var sub = false

  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    // Asks for the notification permission only on a fresh start (no saved state) and on API 33+,
    // where POST_NOTIFICATIONS is a runtime permission; the answer is not awaited.
    if (b == null && Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    if (Session.temSessao(this)) entrar() else login()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() { if (sub) mesas() else super.onBackPressed() }

  private fun login() {
    limpar("Garçom")
    val email = campo("E-mail", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    val senha = campo("Senha", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    botao("Entrar") {
      bg({
        // The session is saved before lojaId() so that call can use it; if the store lookup
        // throws, the session is erased before the error reaches bg(), so temSessao() stays false.
        Session.salvar(this, Api.login(email.text.toString().trim(), senha.text.toString()))
        try { api.lojaId() } catch (e: Exception) { Session.sair(this); throw e }
      }) { loja = it; entrar() }
    }
  }

  private fun entrar() { startForegroundService(Intent(this, ProntosService::class.java)); mesas() }

  private fun mesas(aviso: String = "") {
    limpar("Mesas")
    msg.text = aviso
    val numero = campo("Número da mesa", InputType.TYPE_CLASS_NUMBER)
    // An empty or non-numeric entry shows a prompt instead of opening a table.
    botao("Abrir") { numero.text.toString().toIntOrNull()?.let { mesa(it) } ?: run { msg.text = "Informe o número da mesa." } }
    botao("Prontos") { prontos() }
    botao("Sair") {
      // Clearing loja makes the next login fetch the store id again.
      Session.sair(this); stopService(Intent(this, ProntosService::class.java)); loja = 0; login()
    }
    // Groups the orders by table number; each group becomes one clickable line whose amount comes
    // from total().
    bg({ api.pedidos(lojaId()).groupBy { it.getInt("mesa") } }) {
      it.forEach { (n, p) -> texto("Mesa $n · ${reais(total(p))}") { mesa(n) } }
    }
  }

  private fun mesa(n: Int) {
    limpar("Mesa $n", true)
    // The pair is built left to right, so lojaId() has already set loja before listar() reads it.
    bg({ api.pedidos(lojaId(), n) to api.listar("ws_itens", loja, "disponivel=eq.1") }) { (pedidos, cardapio) ->
      pedidos.forEach {
        texto("Pedido ${it.getLong("id")} · ${Api.dataLocal(it.getString("data"))} · ${it.getString("status")} · ${reais(it.getDouble("total"))}")
      }
      texto("Total ${reais(total(pedidos))}")
      // The order pad lives only in this closure, so it is lost whenever the screen is rebuilt.
      val linhas = mutableListOf<Linha>()
      val nomes = cardapio.associate { it.getLong("id") to it.getString("nome_item") }
      val qtd = campo("Quantidade", InputType.TYPE_CLASS_NUMBER)
      val obs = campo("Observação")
      val comanda = texto("")
      cardapio.forEach { i ->
        botao("${i.getString("nome_item")} · ${reais(i.getDouble("preco_item"))}") {
          // A blank or invalid quantity counts as 1; e.g. quantity 2 and note "sem cebola" on
          // Pizza shows "2x Pizza sem cebola", and trim() drops the trailing space when there is
          // no note.
          linhas += Linha(i.getLong("id"), qtd.text.toString().toIntOrNull() ?: 1, obs.text.toString().trim())
          qtd.text.clear(); obs.text.clear()
          comanda.text = linhas.joinToString("\n") { "${it.qtd}x ${nomes[it.id]} ${it.obs}".trim() }
        }
      }
      // On success the table screen reloads, which also empties the pad; on failure the pad stays
      // and the error shows.
      botao("Enviar") { bg({ api.enviar(loja, n, linhas) }) { mesa(n) } }
      val forma = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_1,
          listOf("Dinheiro", "Pix", "Cartão crédito", "Cartão débito"))
      }.also { tela.addView(it) }
      val recebido = campo("Valor recebido", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
      botao("Fechar conta") {
        val pg = forma.selectedItem.toString()
        // Accepts a comma as decimal separator: "50,00" becomes 50.0 and a blank field becomes
        // 0.0.
        val v = recebido.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        // Sends the orders loaded when this screen was built, not a fresh list.
        bg({ api.fechar(loja, n, pedidos, pg, v) }) {
          // Change is shown only for cash; e.g. a total of 45.50 and 50.00 received gives "Troco
          // R$ 4,50".
          mesas(if (pg == "Dinheiro") "Troco ${reais(Regras.calcularTroco(total(pedidos), v))}" else "Conta fechada")
        }
      }
    }
  }

  private fun prontos() {
    limpar("Prontos", true)
    bg({ api.prontos(lojaId()) }) {
      it.forEach { p ->
        botao("Mesa ${p.getInt("mesa")} · pedido ${p.getLong("id")} · Retirado") {
          bg({ api.retirar(loja, p.getLong("id")) }) { prontos() }
        }
      }
    }
  }

  /**
   * Runs inside bg() on the background thread; the first call fetches the id and caches it in
   * loja.
   */
  private fun lojaId() = if (loja != 0L) loja else api.lojaId().also { loja = it }

  /**
   * Sums in whole cents so floating-point error cannot add up; e.g. 30.00 and 15.50 become 3000 +
   * 1550 = 4550, shown as 45.5.
   */
  private fun total(p: List<JSONObject>) = p.sumOf { Regras.centavos(it.getDouble("total")) } / 100.0

  /**
   * The Brazilian locale gives a decimal comma, e.g. 45.5 becomes "R$ 45,50".
   */
  private fun reais(v: Double) = "R$ %.2f".format(Locale("pt", "BR"), v)

  /**
   * The new tela object is also what bg() compares against to drop results meant for an earlier
   * screen.
   */
  private fun limpar(titulo: String, voltar: Boolean = false) {
    tela = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
    setContentView(ScrollView(this).apply { addView(tela) })
    sub = voltar
    texto(titulo).textSize = 22f
    msg = texto("")
  }

  private fun texto(s: String, clique: (() -> Unit)? = null) = TextView(this).apply {
    text = s; clique?.let { c -> setOnClickListener { c() } }
  }.also { tela.addView(it) }

  private fun botao(s: String, clique: () -> Unit) =
    Button(this).apply { text = s; setOnClickListener { clique() } }.also { tela.addView(it) }

  private fun campo(dica: String, tipo: Int = InputType.TYPE_CLASS_TEXT) =
    EditText(this).apply { hint = dica; inputType = tipo }.also { tela.addView(it) }

  /**
   * Keeps the screen current at call time; a result arriving after navigation is ignored, and an
   * error without a message shows the exception's own text.
   */
  private fun <T> bg(f: () -> T, ok: (T) -> Unit) {
    val t = tela
    Thread {
      val r = runCatching(f)
      runOnUiThread { if (t === tela) r.fold(ok) { msg.text = it.message ?: "$it" } }
    }.start()
  }
}
