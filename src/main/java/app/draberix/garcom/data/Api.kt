/*
 * Wraps the backend's REST, RPC and token endpoints for the waiter app, and scopes its table reads
 * and updates by the store id held in user_id. Each instance call is built by req, which adds the
 * API key and the stored bearer token. It is then run by exec, which runs it synchronously on the
 * shared OkHttpClient and turns failures into Erro with a message for the user. Callers first get
 * the store from lojaId, which also checks the account's role, and then pass that id to the reads
 * and writes. Updates repeat their conditions in the filter and compare the returned row count, so
 * an outdated screen gets an error instead of overwriting newer data.
 */
package app.draberix.garcom.data

import android.content.Context
import android.text.TextUtils
import app.draberix.garcom.BuildConfig
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Acesso ao backend PostgREST/GoTrue, escopado na loja do usuário logado. */
class Api(private val ctx: Context) {

    /**
     * Carries a message that is shown to the user as it is. exec, lojaId, papelEquipe and the
     * login calls throw it.
     */
    class Erro(msg: String) : Exception(msg)

    // Filtro PostgREST dos pedidos ainda não encerrados.
    private val abertos = "status=not.in.(Finalizado,Cancelado)"

    /** Cabeçalhos + token do usuário. */
    private fun req(path: String): Request.Builder {
        // Throws before any network call when no token is stored, so every instance method needs a
        // prior login.
        val tok = Session.token(ctx) ?: throw Erro("Entre novamente para continuar")
        return Request.Builder()
            .url("$base/rest/v1/$path")
            .header("apikey", KEY)
            .header("Authorization", "Bearer $tok")
    }

    /**
     * The body is read inside use so the response is always closed, whatever branch follows.
     */
    private fun exec(b: Request.Builder): String =
        http.newCall(b.build()).execute().use { r ->
            val body = r.body?.string() ?: ""
            when {
                // 401 is checked before the generic failure because !isSuccessful would also match
                // it and give the wrong message.
                r.code == 401 -> throw Erro("Sessão expirada. Entre novamente")
                !r.isSuccessful -> throw Erro(
                    "Sua função não permite essa ação ou a assinatura da loja está inativa."
                )
                else -> body
            }
        }

    private fun rpc(nome: String, args: JSONObject = JSONObject()): String =
        exec(req("rpc/$nome").post(args.toString().toRequestBody(JSON)))

    // ───────── equipe e loja ─────────

    /** Papel aceito; lança se a conta não servir. */
    fun papelEquipe(): String {
        // The RPC answers with a JSON value, so whitespace and the surrounding quotes of a JSON
        // string are stripped to leave the bare role text.
        val papel = rpc("meu_papel_loja").trim().trim('"')
        // Only the exact text true counts. Any other answer, including false or null, means not a
        // super admin.
        val superAdmin = rpc("is_super_admin").trim() == "true"
        if (!Regras.acessoEquipe(papel, superAdmin))
            throw Erro("Acesso exclusivo da equipe. O dono deve criar um usuário em Usuários da loja.")
        return papel
    }

    fun lojaId(): Long {
        // Called only for its exception, so an account outside the team fails here before the
        // store id is fetched.
        papelEquipe()
        return rpc("my_loja_id").trim().toLongOrNull()
            ?: throw Erro("Este login não está vinculado a nenhuma loja.")
    }

    // ───────── leitura (PostgREST via REST) ─────────

    /** Lê uma tabela escopada na loja com o filtro PostgREST já montado. */
    fun listar(tabela: String, loja: Long, filtro: String = ""): List<JSONObject> {
        // The store filter always comes first, so a caller's filtro can only narrow results within
        // that store.
        val arr = JSONArray(exec(req("$tabela?user_id=eq.$loja&$filtro")))
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /**
     * With a mesa, gives that table's open orders. With null, gives every open order that has a
     * table. Both are sorted by id, which fechar relies on when comparing signatures.
     */
    fun pedidos(loja: Long, mesa: Int? = null): List<JSONObject> =
        listar("ws_pedidos", loja, "$abertos&mesa=${mesa?.let { "eq.$it" } ?: "not.is.null"}&order=id.asc")

    /**
     * These are the same conditions that retirar repeats in its PATCH, so an order listed here can
     * be claimed by only one device.
     */
    fun prontos(loja: Long): List<JSONObject> =
        listar(
            "ws_pedidos", loja,
            "mesa=not.is.null&status=eq.Dispon%C3%ADvel%20para%20Retirada" +
                "&garcom_retirado_em=is.null&order=id.asc"
        )

    // ───────── escrita ─────────

    /** Garante: pedido de mesa da loja + status aguardando retirada + sem retirada marcada. */
    fun retirar(loja: Long, id: Long) {
        // Instant.toString gives an ISO-8601 UTC timestamp.
        val body = JSONObject().put("garcom_retirado_em", Instant.now().toString())
            .toString().toRequestBody(JSON)
        val r = exec(
            req(
                "ws_pedidos?user_id=eq.$loja&id=eq.$id" +
                    "&mesa=not.is.null&status=eq.Dispon%C3%ADvel%20para%20Retirada" +
                    "&garcom_retirado_em=is.null"
            )
                .header("Prefer", "return=representation")
                .patch(body)
        )
        // Zero rows means another device marked the order first or its status moved on, and the
        // caller is asked to reload.
        if (JSONArray(r).length() != 1)
            throw Erro("Pedido já atualizado. Atualize a lista.")
    }

    fun enviar(loja: Long, mesa: Int, linhas: List<Linha>) {
        // Both require checks throw IllegalArgumentException, not Erro.
        require(linhas.isNotEmpty()) { "Adicione itens." }
        // Re-lê o cardápio e revalida disponibilidade, preço e nome do servidor.
        val itens = listar("ws_itens", loja, "disponivel=eq.1").associateBy { it.getLong("id") }
        // The total is summed in the integer units from Regras.centavos rather than in doubles. If
        // centavos gives 1250 for 12.50, a quantity of 2 adds 2500, which is sent as 25.0 and
        // shown as R$ 25,00.
        var total = 0L
        val arr = JSONArray()
        val resumo = StringBuilder()
        for (l in linhas) {
            require(l.qtd in 1..999)
            // An item that was removed or made unavailable since the menu was loaded stops the
            // whole order before anything is posted.
            val item = itens[l.id] ?: throw Erro("Item indisponível. Revise a comanda.")
            val unit = Regras.centavos(item.getDouble("preco_item"))
            val nome = item.getString("nome_item")
            total += unit * l.qtd
            // The name and price come from the server rows, never from the client's Linha, and the
            // unit price is turned back into a decimal.
            arr.put(JSONObject().put("nome", nome).put("qtd", l.qtd).put("unit", unit / 100.0).put("obs", l.obs))
            // User text goes through escapeHtml because the summary is HTML. The price is
            // formatted with a dot and then switched to a comma.
            resumo.append(
                "${l.qtd}x ${escapeHtml(nome)}<br /><b>Adicionais:</b> Sem Adicionais" +
                    "<br /><b>Valor:</b> R$ ${"%.2f".format(Locale.US, unit * l.qtd / 100.0).replace('.', ',')}" +
                    "<br /><b>Observação:</b> ${escapeHtml(l.obs.ifBlank { "Nenhuma" })}<br /><br />"
            )
        }
        // Hoje em Fortaleza.
        val hoje = LocalDate.now(ZoneId.of("America/Fortaleza")).toString()
        // mes and ano are sliced from the local date in yyyy-MM-dd form, at characters 5–7 and the
        // first four. data holds the UTC instant.
        val pedido = JSONObject()
            .put("user_id", loja)
            .put("codigo_pedido", (100000..999999).random().toString())
            .put("data", Instant.now().toString())
            .put("data_chart", hoje).put("data_chart2", hoje)
            .put("mes", hoje.substring(5, 7))
            .put("ano", hoje.take(4))
            .put("resumo_pedidos", resumo.toString()).put("itens_json", arr)
            .put("sub_total", total / 100.0).put("total", total / 100.0)
            .put("valor_taxa", 0).put("opcao_delivery", "false")
            .put("nome", "Mesa $mesa").put("mesa", mesa).put("name_observacao_mesa", mesa.toString())
            .put("origem", "garcom").put("status", "Aberto")
            .put("forma_pagamento", "Na mesa").put("pagamento_status", "pendente")
        // No Prefer header is sent, so only success or failure of the insert is checked.
        exec(req("ws_pedidos").post(pedido.toString().toRequestBody(JSON)))
    }

    private fun escapeHtml(s: String) =
        TextUtils.htmlEncode(s)

    /** Conclusão por pedido: marca como pagos os pedidos abertos da mesa que foram conferidos. */
    fun fechar(loja: Long, mesa: Int, vistos: List<JSONObject>, pagamento: String, recebido: Double) {
        // Any other payment name makes require throw before a request is made.
        require(pagamento in listOf("Dinheiro", "Pix", "Cartão crédito", "Cartão débito"))
        val atual = pedidos(loja, mesa)
        // The bill must still match, row by row, the orders the screen showed, checked by id,
        // total and status. An empty table also fails here.
        if (atual.isEmpty() || assinatura(atual) != assinatura(vistos))
            throw IllegalArgumentException("A conta mudou. Atualize antes de fechar.")
        // Change is worked out only for cash, from the total in centavos units turned back into a
        // decimal. Other methods store 0.0.
        val totalCent = atual.sumOf { Regras.centavos(it.getDouble("total")) }
        val troco = if (pagamento == "Dinheiro")
            Regras.calcularTroco(totalCent / 100.0, recebido) else 0.0
        // For example, ids 12 and 15 become id=in.(12,15) in the filter below.
        val ids = atual.joinToString(",") { it.getLong("id").toString() }
        val body = JSONObject()
            .put("status", "Finalizado").put("pagamento_status", "pago")
            .put("forma_pagamento", pagamento).put("valor_troco", troco)
            .toString().toRequestBody(JSON)
        // The open-status filter is repeated, so orders closed elsewhere in the meantime are not
        // changed again.
        val r = exec(
            req("ws_pedidos?user_id=eq.$loja&mesa=eq.$mesa&id=in.($ids)&$abertos")
                .header("Prefer", "return=representation").patch(body)
        )
        // Fewer rows than expected means part of the bill was already closed on another device.
        if (JSONArray(r).length() != atual.size)
            throw Erro("Conta alterada em outro aparelho. Confira os pagamentos antes de continuar.")
    }

    /**
     * Builds a list of id:total:status strings in list order, so equality also depends on order.
     */
    private fun assinatura(lista: List<JSONObject>) =
        lista.map { "${it.getLong("id")}:${it.getString("total")}:${it.getString("status")}" }

    companion object {
        /**
         * The trailing slash is removed so that paths joined with "/" never get a double slash.
         */
        private val base = BuildConfig.SUPABASE_URL.trimEnd('/')
        private val KEY = BuildConfig.SUPABASE_ANON_KEY
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * One client is shared by all instances and by the login calls.
         */
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        /** Login direto no GoTrue; devolve sessão fresca. */
        fun login(email: String, senha: String): Sessao {
            // Needs no stored session, so it can run before any token exists.
            val r = http.newCall(
                Request.Builder().url("$base/auth/v1/token?grant_type=password")
                    .header("apikey", KEY)
                    .post(JSONObject().put("email", email).put("password", senha)
                        .toString().toRequestBody(JSON)).build()
            ).execute()
            return r.use {
                if (!it.isSuccessful) throw Erro("E-mail ou senha incorretos")
                val j = JSONObject(it.body?.string() ?: "")
                // Expiry is kept as epoch seconds. For example, expires_in 3600 means one hour
                // from now.
                Sessao(
                    j.getString("access_token"),
                    email,
                    j.getString("refresh_token"),
                    System.currentTimeMillis() / 1000 + j.getLong("expires_in")
                )
            }
        }

        /** Troca o refresh token por um novo access token. */
        fun renovar(refresh: String, email: String): Sessao {
            val r = http.newCall(
                Request.Builder().url("$base/auth/v1/token?grant_type=refresh_token")
                    .header("apikey", KEY)
                    .post(JSONObject().put("refresh_token", refresh)
                        .toString().toRequestBody(JSON)).build()
            ).execute()
            // The returned Sessao holds the new refresh token from the reply, not the one passed
            // in.
            r.use {
                if (!it.isSuccessful) throw Erro("Sessão expirada. Entre novamente")
                val j = JSONObject(it.body?.string() ?: "")
                return Sessao(
                    j.getString("access_token"),
                    email,
                    j.getString("refresh_token"),
                    System.currentTimeMillis() / 1000 + j.getLong("expires_in")
                )
            }
        }

        /**
         * Lê "yyyy-MM-dd HH:mm:ss" (ou com 'T') como UTC; devolve os milissegundos
         * ou nulo se não der para interpretar.
         */
        fun parseData(s: String): Long? = runCatching {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Input is cut to 19 characters, which drops fractional seconds and any offset.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(s.replace(' ', 'T').take(19))!!.time
        }.getOrNull()

        fun dataLocal(s: String): String =
            parseData(s)?.let {
                // Shows the time in Fortaleza local time, and returns the raw string unchanged
                // when parsing fails.
                SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")).apply {
                    timeZone = TimeZone.getTimeZone("America/Fortaleza")
                }.format(it)
            } ?: s
    }
}
