package kd.bos.olapServer2.server

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.URLEncoder
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * The start (OlapHttpHost) in this JVM on a fresh folder under target/test-hosts, and the calls a
 * client makes to it.
 */
class TestHost(
    name: String,
    val webHost: String = "127.0.0.1",
    val port: Int = freePort(webHost),
    val root: File = newFolder(name),
    replicationXml: String? = null,
    extra: Map<String, String> = mapOf()
) : Closeable {
    val settings = Properties().apply {
        setProperty("databasePath", File(root, "database").path)
        setProperty("rootPath", root.path)
        setProperty("webHost", webHost)
        setProperty("webPort", port.toString())
        setProperty("proxyToken", "test-token")
        extra.forEach { (k, v) -> setProperty(k, v) }
    }

    init {
        if (replicationXml != null) {
            File(root, "conf").mkdirs()
            File(root, "conf/replication.xml").writeText(replicationXml)
        }
    }

    val host = OlapHttpHost(settings).apply { start() }
    val server: OlapServer get() = host.olapServer

    override fun close() = host.close()

    /** POSTs body to the path (under the services root) with the headers; a query string may follow the path. */
    fun post(path: String, body: ByteArray = ByteArray(0), headers: Map<String, String> = mapOf()): Answer {
        val c = URI("http://$webHost:$port${OlapHttpHost.ROOT}$path").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 10000
        c.readTimeout = 120000
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        c.outputStream.use { it.write(body) }
        val code = c.responseCode
        val bytes = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Answer(code, bytes)
    }

    /** One of OlapServer's calls, its arguments as query parameters. */
    fun call(name: String, vararg params: Pair<String, Any>): Answer =
        post(name + params.joinToString("&", "?") { "${it.first}=${URLEncoder.encode(it.second.toString(), Charsets.UTF_8)}" })

    /** A command: its JSON on the first line, then the rest of the body. */
    fun command(json: String, rest: String = "", cube: String = CUBE, sandbox: String? = null, transaction: String? = null,
                zipMode: String? = null): Answer {
        val headers = HashMap<String, String>()
        headers["cubeName"] = cube
        sandbox?.let { headers["sandBoxIdentity"] = it }
        transaction?.let { headers["transactionId"] = it }
        zipMode?.let { headers["zipMode"] = it }
        return post("command", (json.trim().replace("\n", " ") + "\n" + rest).toByteArray(), headers)
    }

    fun ok(answer: Answer): Answer {
        assertEquals(200, answer.code, answer.text)
        return answer
    }

    /** A call that must fail: 500 with the ExceptionInfo JSON; its message. */
    fun fails(answer: Answer): String {
        assertEquals(500, answer.code, answer.text)
        val info = answer.json()
        assertTrue(info["stackTrace"].size() > 0, answer.text)
        return info["errorMsg"].asText()
    }

    /** An updateMetadata.v1 command; it must succeed. */
    fun metadata(action: String, type: String, name: String, owner: String = "", properties: String = "{}", items: String = "[]",
                 cube: String = CUBE, sandbox: String? = null): Answer =
        ok(command("""{"type":"updateMetadata.v1","action":"$action","metadataType":"$type","name":"$name",
            "ownerUniqueName":"$owner","properties":$properties,"items":$items}""", cube = cube, sandbox = sandbox))

    /**
     * The cube of most tests: dimensions Org (A, B) and Year (Y1, Y2), the decimal measure Amount.
     */
    fun createCube(cube: String = CUBE) {
        metadata("create", "Cube", cube, cube = cube)
        for ((dim, members) in listOf("Org" to listOf("A", "B"), "Year" to listOf("Y1", "Y2"))) {
            metadata("create", "Dimension", dim, cube, cube = cube)
            metadata("create", "Member", "", "$cube.$dim", items = members(*members.toTypedArray()), cube = cube)
        }
        metadata("create", "Measure", "Amount", cube, """{"dataType":"decimal"}""", cube = cube)
    }

    /** Writes rows [Amount, Org, Year] by save.v2. */
    fun save(vararg rows: Triple<Int, String, String>, cube: String = CUBE, transaction: String? = null): Answer =
        command(SAVE_V2, rows.joinToString("\n") { "[${it.first},\"${it.second}\",\"${it.third}\"]" }, cube, transaction = transaction)

    /** A select.v3 of Amount by Org and Year, the filter given as JSON; the rows as "Org/Year=Amount". */
    fun select(filter: String = "[]", cube: String = CUBE, sandbox: String? = null, transaction: String? = null): Set<String> =
        ok(command("""{"type":"select.v3","dimensions":["Org","Year"],"measures":["Amount"],"filter":$filter}""",
            cube = cube, sandbox = sandbox, transaction = transaction)).rows().map { "${it["Org"]}/${it["Year"]}=${it["Amount"]}" }.toSet()

    companion object {
        const val CUBE = "c1"
        const val SAVE_V2 = """{"type":"save.v2","dimensions":["Org","Year"],"measures":["Amount"],"fixedDimensions":[]}"""
        val mapper = ObjectMapper()

        /** replication.xml of a master (bindPort 0: no redo sender unless given) or of a slave of host:port, its folders under root. */
        fun replicationXml(root: File, master: Boolean, bindPort: Int = 0, masterHost: String = "127.0.0.1"): String {
            val redo = File(root, "redo").apply { mkdirs() }
            val backup = File(root, "backup").apply { mkdirs() }
            return """<?xml version="1.0" encoding="UTF-8"?><config>
                <node><serverId>${if (master) 1 else 2}</serverId><redoPath>${redo.path}</redoPath><vip>127.0.0.1</vip></node>
                <master><masterReplication>$master</masterReplication><bindPort>$bindPort</bindPort></master>
                <slave><slaveReplication>${!master}</slaveReplication><host>$masterHost</host><port>$bindPort</port>
                <backupPath>${backup.path}</backupPath></slave></config>"""
        }

        fun members(vararg names: String) = names.joinToString(",", "[", "]") { """{"type":"member.v1","name":"$it"}""" }

        fun freePort(host: String = "127.0.0.1"): Int = ServerSocket().use { it.bind(InetSocketAddress(host, 0)); it.localPort }

        /** The build folder (target/, or the one -Dbuild.dir names): the parent of the test classes. */
        private val hostsFolder: File = File(TestHost::class.java.protectionDomain.codeSource.location.toURI()).parentFile
            .resolve("test-hosts")

        fun newFolder(name: String): File = File(hostsFolder, "$name-${System.nanoTime()}").apply { mkdirs() }
    }
}

class Answer(val code: Int, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)

    fun json(): JsonNode = TestHost.mapper.readTree(bytes)

    /**
     * The rows of a query answer (select.v1, select.v3, distinctSelect.*): each row a map from the
     * selected names to the dimension member names and the measure values (numbers in plain form).
     */
    fun rows(): List<Map<String, String?>> {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return listOf()
        val head = TestHost.mapper.readTree(lines[0])
        val measures = head["measures"].map { if (it.isTextual) it.asText() else it["name"].asText() }
        val dims = head["dimensions"].map { it["name"].asText() }
        val v1Members = head["dimensions"].map { d -> d["members"]?.map { it.asText() } }
        val seen = dims.map { HashMap<Int, String>() }
        return lines.drop(1).filter { it.startsWith("[") }.map { line ->
            val values = TestHost.mapper.readTree(line)
            val row = LinkedHashMap<String, String?>()
            measures.forEachIndexed { i, m -> row[m] = value(values[i]) }
            dims.forEachIndexed { i, d ->
                val v = values[measures.size + i]
                row[d] = v1Members[i]?.get(v.asInt()) ?: if (v.isTextual) {
                    val text = v.asText()
                    val colon = text.indexOf(':')
                    text.substring(colon + 1).also { seen[i][text.substring(0, colon).toInt()] = it }
                } else seen[i][v.asInt()]
            }
            row
        }
    }

    private fun value(node: JsonNode?): String? = when {
        node == null || node.isNull -> null
        node.isNumber -> BigDecimal(node.asText()).stripTrailingZeros().toPlainString()
        else -> node.asText()
    }
}

/** Polls done until it holds or the seconds have passed; the caller asserts what it waited for. */
fun waitUntil(seconds: Int, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(100)
}

fun ByteArray.concat(other: ByteArray): ByteArray = ByteArrayOutputStream().also { it.write(this); it.write(other) }.toByteArray()
