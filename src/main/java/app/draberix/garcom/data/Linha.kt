package app.draberix.garcom.data

/** Uma linha da comanda: item do catálogo, quantidade e observação. */
data class Linha(val id: Long, val qtd: Int, val obs: String)
