// Stand-in for the school's admin server (https://admin.ecole.example), which cannot be had here:
// HTTPS on 127.0.0.1:443 with records of its own.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import javax.net.ssl.SSLContext

object AdminServer {
    private val choix = mapOf(
        "frais" to mapOf("1" to "Inscription", "2" to "Scolarité 1er trimestre"),
        "bus" to mapOf("9" to "Septembre", "10" to "Octobre"))
    // Par code QR : nom, prénom, classe, puis ce qui est payé ("frais:<id>", "bus:<mois>")
    private val eleves = mapOf(
        "ELV-001" to listOf("Diallo", "Awa", "6e A", "frais:1", "frais:2", "bus:9"),
        "ELV-002" to listOf("Martin", "Lucas", "5e B", "frais:1", "bus:10"))
    private val communiques = listOf(
        listOf("2026-11-20", "Réunion des parents", "Le 5 décembre à 18 h."),
        listOf("2026-09-01", "Rentrée", "Le 1er septembre."))
    private val tokens = mutableSetOf<String>()
    var server: HttpsServer? = null

    fun start() {
        if (server != null) return
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            // Its key and certificate come from javax.net.ssl.keyStore (stubs/admin.p12)
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/", ::handle)
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = when (exchange.requestURI.path) {
            "/api/login" -> login(exchange.requestBody.readBytes().decodeToString())
            "/api/get-student-datas" -> student(exchange)
            "/api/get-latest-communique" -> 200 to communiques.maxBy { it[0] }
                .let { JSONObject().put("date", it[0]).put("titre", it[1]).put("texte", it[2]) }
            else -> 404 to message("Adresse inconnue")
        }
        val bytes = body.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun login(body: String): Pair<Int, JSONObject> {
        if (!runCatching { JSONObject(body).run { has("app_key") && has("device") } }.getOrDefault(false))
            return 401 to message("app_key et device sont requis")
        val token = UUID.randomUUID().toString().also { tokens += it }
        return 200 to JSONObject().put("token", token).put("ecole", "Collège Les Manguiers")
            .put("frais", list(choix.getValue("frais"))).put("mois", list(choix.getValue("bus"))).put("types", JSONArray(choix.keys))
    }

    private fun student(exchange: HttpExchange): Pair<Int, JSONObject> {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens)
            return 401 to message("Jeton invalide")
        val eleve = eleves[query["qr_code"]] ?: return 404 to message("Élève inconnu")
        val type = query["type"]
        val libelles = choix[type] ?: return 400 to message("Type inconnu")
        val id = query[if (type == "bus") "bus_moi_id" else "mp_frais_id"]
        return 200 to JSONObject().put("nom", eleve[0]).put("prenom", eleve[1]).put("classe", eleve[2])
            .put("type", type).put("libelle", libelles[id]).put("paye", "$type:$id" in eleve.drop(3))
    }

    private fun list(items: Map<String, String>) =
        JSONArray(items.map { (id, libelle) -> JSONObject().put("id", id).put("libelle", libelle) })

    private fun message(text: String) = JSONObject().put("message", text)
}
