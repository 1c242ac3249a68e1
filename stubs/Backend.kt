// Stand-in for the Supabase backend: GoTrue sign-in and PostgREST over an in-memory copy of seed.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Backend {
  private var server: HttpServer? = null
  lateinit var dados: JSONObject
  private val tokens = HashMap<String, Pair<JSONObject, Long>>()
  private val refresh = HashMap<String, JSONObject>()

  fun iniciar(porta: Int) {
    dados = JSONObject(File("stubs/seed.json").readText()); tokens.clear(); refresh.clear()
    if (server == null) server = HttpServer.create(InetSocketAddress("localhost", porta), 0).apply {
      createContext("/") { ex ->
        val (codigo, resposta) = runCatching { responder(ex) }
          .getOrElse { 400 to JSONObject().put("message", it.message).toString() }
        val b = resposta.toByteArray()
        ex.sendResponseHeaders(codigo, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.use { it.write(b) }
      }
      start()
    }
  }

  fun linhas(tabela: String): List<JSONObject> =
    dados.getJSONArray(tabela).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

  private fun responder(ex: HttpExchange): Pair<Int, String> {
    val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
      .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val corpo = ex.requestBody.readBytes().decodeToString()
    val rota = ex.requestURI.path
    if (rota == "/auth/v1/token") return sessao(q.toMap()["grant_type"], JSONObject(corpo))
    val u = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
      ?.takeIf { it.second > System.currentTimeMillis() }?.first ?: return 401 to ""
    return when (rota) {
      "/rest/v1/rpc/meu_papel_loja" -> 200 to JSONObject.quote(u.getString("papel"))
      "/rest/v1/rpc/is_super_admin" -> 200 to u.optBoolean("super").toString()
      "/rest/v1/rpc/my_loja_id" -> 200 to u.get("loja").toString()
      else -> tabela(ex, rota.removePrefix("/rest/v1/"), q, corpo)
    }
  }

  private fun sessao(tipo: String?, b: JSONObject): Pair<Int, String> {
    val u = when (tipo) {
      "password" -> linhas("usuarios")
        .find { it.getString("email") == b.optString("email") && it.getString("senha") == b.optString("password") }
      "refresh_token" -> refresh.remove(b.optString("refresh_token"))
      else -> null
    } ?: return 400 to """{"error":"invalid_grant"}"""
    val t = UUID.randomUUID().toString()
    val r = UUID.randomUUID().toString()
    tokens[t] = u to System.currentTimeMillis() + 3_600_000
    refresh[r] = u
    return 200 to JSONObject().put("access_token", t).put("refresh_token", r).put("expires_in", 3600).toString()
  }

  private fun tabela(ex: HttpExchange, nome: String, q: List<Pair<String, String>>, corpo: String): Pair<Int, String> {
    val todas = dados.getJSONArray(nome)
    if (ex.requestMethod == "POST") {
      // Ignores Prefer and always answers 201 with no body, unlike PostgREST, which returns the
      // inserted row when asked.
      todas.put(JSONObject(corpo).put("id", linhas(nome).maxOf { it.getInt("id") } + 1))
      return 201 to ""
    }
    var sel = linhas(nome).filter { o -> q.filter { it.first != "order" }.all { (c, f) -> casa(o, c, f) } }
    // Only ascending order: the direction after the dot is dropped, while PostgREST sorts
    // descending for col.desc.
    q.toMap()["order"]?.let { o -> sel = sel.sortedWith(compareBy { it.opt(o.substringBefore('.')) as Comparable<*>? }) }
    if (ex.requestMethod == "PATCH") {
      val b = JSONObject(corpo)
      sel.forEach { o -> b.keys().forEach { o.put(it, b.get(it)) } }
      if (ex.requestHeaders.getFirst("Prefer") != "return=representation") return 204 to ""
    }
    return 200 to JSONArray(sel).toString()
  }

  private fun casa(o: JSONObject, col: String, f: String): Boolean {
    if (f.startsWith("not.")) return !casa(o, col, f.removePrefix("not."))
    val v = if (o.isNull(col)) null else o.get(col).toString()
    // Only eq, in, is.null and not. are understood; any other PostgREST operator such as gt or
    // like throws here and answers 400.
    return when {
      f == "is.null" -> v == null
      f.startsWith("eq.") -> v == f.removePrefix("eq.")
      f.startsWith("in.(") -> v in f.removePrefix("in.(").removeSuffix(")").split(',')
      else -> throw IllegalArgumentException("Filtro inválido: $col=$f")
    }
  }
}
