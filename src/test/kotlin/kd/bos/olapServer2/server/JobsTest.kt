package kd.bos.olapServer2.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.LocalDateTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import org.junit.jupiter.api.Test

import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.xObjectStorages.MetadataJsonTools
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper

/**
 * One test a job of the server (the list of jobs of the project), each run through the start.
 */
class JobsTest {
    private fun TestHost.rows(): Set<String> = select()

    /**
     * The test cube (Org, Year, Amount) with Amount in the int64 format: a backup refuses
     * measures in the plain decimal format (MeasuresBackup).
     */
    private fun TestHost.createBackupCube(cube: String = TestHost.CUBE) {
        metadata("create", "Cube", cube, cube = cube)
        for ((dim, members) in listOf("Org" to listOf("A", "B"), "Year" to listOf("Y1", "Y2"))) {
            metadata("create", "Dimension", dim, cube, cube = cube)
            metadata("create", "Member", "", "$cube.$dim", items = TestHost.members(*members.toTypedArray()), cube = cube)
        }
        metadata("create", "Measure", "Amount", cube, """{"dataType":"int64","dataFormat":"int64.v1"}""", cube = cube)
    }

    /**
     * Writes the rows in a write transaction, as a client of a master does: only then does the
     * master log them in its redo and move its checkpoint on at the commit (a total backup waits
     * for the checkpoint, a time backup replays the redo).
     */
    private fun TestHost.saveCommitted(vararg rows: Triple<Int, String, String>) {
        val t = ok(call("beginTransaction", "cubeName" to TestHost.CUBE)).json()["transactionId"].asText()
        ok(save(*rows, transaction = t))
        ok(call("commitTransaction", "transactionId" to t))
    }

    @Test
    fun job01_startOpensServesAndStops() {
        val root = TestHost.newFolder("job01")
        val port = TestHost.freePort()
        TestHost("job01", port = port, root = root).use { h ->
            assertTrue(File(root, "database").isDirectory)
            assertEquals(0, h.ok(h.call("getCubes")).json().size())
            assertEquals("None", h.ok(h.call("getStatus")).json().asText())
            h.createCube()
            h.ok(h.save(Triple(10, "A", "Y1")))
        }
        // stopped: the port is free again, and a new host reopens the same folder
        ServerSocket().use { it.bind(InetSocketAddress("127.0.0.1", port)) }
        TestHost("job01", port = port, root = root).use { h ->
            assertEquals(listOf("c1"), h.ok(h.call("getCubes")).json().map { it.asText() })
            assertEquals(setOf("A/Y1=10"), h.rows())
        }
        val masterRoot = TestHost.newFolder("job01m")
        TestHost("job01m", root = masterRoot, replicationXml = TestHost.replicationXml(masterRoot, true)).use { h ->
            assertEquals("Master", h.ok(h.call("getStatus")).json().asText())
            assertTrue(h.ok(h.call("getReplicationDisplayInfo")).json().has("editPage"))
        }
    }

    @Test
    fun job02_cubeMetadataCommands() {
        TestHost("job02").use { h ->
            h.createCube()
            // a cube data scope (a white list of Org points) that a piecewise expression of a calculated Year member refers to
            h.ok(h.save(Triple(10, "A", "Y1"), Triple(5, "A", "Y2"), Triple(3, "B", "Y1"), Triple(7, "B", "Y2")))
            fun scope(list: String, org: String) = """[{"type":"blackWhiteScope.v1","name":"orgs","$list":[{"type":"discretePointScope.v1",
                "name":"p","dimensions":["Org"],"points":["$org"]}]}]"""
            fun pair(op: String) = """[{"type":"piecewisePair.v1","name":"pw","priority":1,"referenceScopeName":"orgs","calcExpression":
                {"type":"aggExpression.v1","factors":[{"type":"aggFactor.v1","name":"Y1"},{"type":"aggFactor.v1","name":"Y2","aggOperator":"$op"}]}}]"""
            fun ySum() = h.select("""[{"name":"Year","values":["YSum"]}]""")
            h.metadata("create", "CubeDataScope", "", "c1", items = scope("whites", "A"))
            h.metadata("create", "Member", "", "c1.Year", items = """[{"type":"member.v1","name":"YSum","properties":{"storageType":"dynamicCalc"}}]""")
            h.metadata("create", "PiecewiseExpression", "", "c1.Year.YSum", items = pair("PLUS"))
            assertEquals(setOf("A/YSum=15"), ySum())
            h.metadata("alter", "PiecewiseExpression", "", "c1.Year.YSum", items = pair("SUBTRACT"))
            h.metadata("create", "CubeDataScope", "", "c1.orgs.whites.p", items = """[{"type":"discretePointScope.v1","name":"p","dimensions":["Org"],"points":["B"]}]""")
            assertEquals(setOf("A/YSum=5", "B/YSum=-4"), ySum())
            h.metadata("alter", "CubeDataScope", "", "c1", items = scope("blacks", "A"))
            assertEquals(setOf("B/YSum=-4"), ySum())
            h.metadata("drop", "PiecewiseExpression", "", "c1.Year.YSum", items = """[{"type":"piecewisePair.v1","name":"pw"}]""")
            h.metadata("drop", "CubeDataScope", "", "c1", items = """[{"type":"blackWhiteScope.v1","name":"orgs"}]""")
            assertEquals(setOf(), ySum())
            assertFalse(h.server.olapWorkspace.getCubeWorkspace("c1").metadata.cubeDataScopes.contains("orgs"))
            // a member expression that picks its factors by a script over the members
            h.metadata("create", "Member", "", "c1.Year", items = """[{"type":"member.v1","name":"YFun","properties":{"storageType":"dynamicCalc"},
                "expression":{"type":"aggFunExpression.v1","properties":{"aggOperatorExpression":"property(currentMember, 'name') == 'Y2'"}}}]""")
            assertEquals(setOf("A/YFun=5", "B/YFun=7"), h.select("""[{"name":"Year","values":["YFun"]}]"""))
            h.metadata("alter", "Cube", "c1", properties = """{"owner":"tests"}""")
            h.metadata("create", "Dimension", "Region", "c1", """{"allowNull":"true","tagDefinitions":"Big"}""")
            h.metadata("create", "Member", "", "c1.Region", items = TestHost.members("R1", "R2"))
            h.metadata("create", "Tag", "Region", "c1", items = """[{"type":"tag.v1","name":"Big","members":["R1"]}]""")
            h.metadata("create", "Member", "", "c1.Org", items = """[{"type":"member.v1","name":"Total",
                "properties":{"storageType":"dynamicCalc"},"factors":[{"type":"aggFactor.v1","name":"A"},{"type":"aggFactor.v1","name":"B"}]}]""")
            h.metadata("create", "AggShieldRule", "", "c1", items = """[{"type":"aggShieldRuleBlackList.v1","name":"noRegion","items":["Region"]}]""")
            h.metadata("create", "Measure", "Qty", "c1", """{"dataType":"decimal"}""")
            h.metadata("drop", "Measure", "Qty", "c1")
            h.metadata("create", "Dimension", "Tmp", "c1", """{"allowNull":"true"}""")
            h.metadata("drop", "Dimension", "Tmp", "c1")

            assertEquals("tests", h.ok(h.call("getCubeProperties", "cubeName" to "c1")).json()["owner"].asText())
            assertEquals(listOf("Amount"), h.ok(h.call("getCubeMeasures", "cubeName" to "c1")).json().map { it.asText() })
            assertEquals(listOf("A", "B", "Total"), h.ok(h.call("getMembers", "cubeName" to "c1", "dimName" to "Org")).json().map { it.asText() })
            val metadata = h.ok(h.call("getCubeMetadata", "cubeName" to "c1")).text
            assertContains(metadata, "Region")
            assertTrue(h.server.olapWorkspace.getCubeWorkspace("c1").metadata.aggRules.contains("noRegion"))
            assertFalse(metadata.contains("Tmp"))

            h.metadata("drop", "Member", "", "c1.Org", items = TestHost.members("Total"))
            assertEquals(listOf("A", "B"), h.ok(h.call("getMembers", "cubeName" to "c1", "dimName" to "Org")).json().map { it.asText() })
            h.metadata("drop", "Cube", "c1")
            assertEquals(0, h.ok(h.call("getCubes")).json().size())
        }
    }

    @Test
    fun job03_sandbox() {
        TestHost("job03").use { h ->
            h.createCube()
            h.ok(h.save(Triple(10, "A", "Y1")))
            h.metadata("create", "Sandbox", "sb1", "c1", sandbox = "sb1")
            h.metadata("create", "Member", "", "c1.Org", items = TestHost.members("C"), sandbox = "sb1")
            h.ok(h.command(TestHost.SAVE_V2, """[5,"C","Y1"]""", sandbox = "sb1"))

            assertEquals(setOf("A/Y1=10", "C/Y1=5"), h.select(sandbox = "sb1"))
            assertEquals(setOf("A/Y1=10"), h.rows())
            assertEquals(listOf("A", "B"), h.ok(h.call("getMembers", "cubeName" to "c1", "dimName" to "Org")).json().map { it.asText() })
            h.metadata("drop", "Sandbox", "sb1", "c1", sandbox = "sb1")

            // the drop of a cube with an open sandbox waits for the sandbox, and another cube's create does not wait with it
            h.createCube("c2")
            h.metadata("create", "Sandbox", "sb2", "c2", cube = "c2", sandbox = "sb2")
            val pool = Executors.newCachedThreadPool()
            try {
                val drop = pool.submit<Answer> { h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Cube","name":"c2"}""", cube = "c2") }
                waitUntil(15) { Thread.getAllStackTraces().any { (t, stack) -> t.state == Thread.State.WAITING && stack.any { it.methodName == "dropCube" } } }
                pool.submit { h.createCube("c3") }.get(30, TimeUnit.SECONDS)
                h.metadata("drop", "Sandbox", "sb2", "c2", cube = "c2", sandbox = "sb2")
                h.ok(drop.get(30, TimeUnit.SECONDS))
            } finally {
                pool.shutdown()
            }
            assertEquals(setOf("c1", "c3"), h.ok(h.call("getCubes")).json().map { it.asText() }.toSet())
        }
    }

    @Test
    fun job04_writeByEachSaveForm() {
        TestHost("job04").use { h ->
            h.createCube()
            val head = """"dimensions":["Org","Year"],"measures":["Amount"],"fixedDimensions":[]"""
            h.ok(h.command("""{"type":"save.v1",$head}""", """{"dataValues":[1,"A","Y1"]}""" + "\n" + """{"dataValues":[2,"A","Y2"]}"""))
            h.ok(h.command("""{"type":"save.v2",$head}""", """[3,"B","Y1"]"""))
            h.ok(h.command("""{"type":"save.v3","dimensions":["Year"],"measures":["Amount"],"fixedDimensions":[{"name":"Org","value":"B"}]}""",
                """{"dataValues":[[4,"Y2"]]}"""))
            h.server.write(SaveCommandInfo().addDimensions("Org", "Year").addMeasures("Amount"),
                listOf(arrayOf<Any>(5, "A", "Y1")).iterator(), OlapSession("c1"))

            assertEquals(setOf("A/Y1=5", "A/Y2=2", "B/Y1=3", "B/Y2=4"), h.rows())
            assertEquals(4, h.ok(h.call("getRowCount", "cubeName" to "c1")).json().asInt())
        }
    }

    @Test
    fun job05_queryByEachSelectForm() {
        TestHost("job05").use { h ->
            h.createCube()
            // select.v1 lists the members of each dimension: it takes a filter of 2 to 5 members, not all of them
            h.metadata("create", "Member", "", "c1.Org", items = TestHost.members("C"))
            h.metadata("create", "Member", "", "c1.Year", items = TestHost.members("Y3"))
            h.ok(h.save(Triple(10, "A", "Y1"), Triple(20, "A", "Y2"), Triple(30, "B", "Y1")))

            assertEquals(setOf("A/Y1=10", "A/Y2=20"), h.select("""[{"name":"Org","values":["A"]}]"""))
            val v1 = h.ok(h.command("""{"type":"select.v1","dimensions":["Org","Year"],"measures":["Amount"],
                "filter":[{"name":"Org","values":["A","B"]},{"name":"Year","values":["Y1","Y2"]}]}""")).rows()
            assertEquals(setOf("A/Y1=10", "A/Y2=20", "B/Y1=30"), v1.map { "${it["Org"]}/${it["Year"]}=${it["Amount"]}" }.toSet())
            val d1 = h.ok(h.command("""{"type":"distinctSelect.v1","dimensions":["Org"],"measures":["Amount"],"filter":[]}""")).rows()
            assertEquals(setOf("A", "B"), d1.map { it["Org"] }.toSet())
            val d2 = h.ok(h.command("""{"type":"distinctSelect.v2","dimensions":["Year"],"measures":["Amount"],
                "filter":[{"name":"Org","values":["B"]}]}""")).rows()
            assertEquals(listOf("Y1"), d2.map { it["Year"] })
            // the facade's other forms: the answer as a string, and the rows handed to a consumer
            val v3 = """{"type":"select.v3","dimensions":["Org","Year"],"measures":["Amount"],"filter":[]}"""
            val info = JsonHelper.mapper.readValue(v3, CommandInfo::class.java) as SelectCommandInfo
            assertEquals(h.ok(h.command(v3)).text, h.server.query(info, OlapSession("c1")))
            val rows = ArrayList<List<Any?>>()
            h.server.query(info, OlapSession("c1")) { rows.add(it.toList()) }
            assertEquals(3, rows.size)
            val binary = h.ok(h.command(v3, zipMode = "kdjl"))
            assertTrue(binary.bytes.isNotEmpty())
            assertFalse(binary.text.contains("\"dataValues\":"))
        }
    }

    @Test
    fun job06_computing() {
        TestHost("job06").use { h ->
            h.createCube()
            h.metadata("create", "Member", "", "c1.Org", items = TestHost.members("C", "D", "E"))
            h.metadata("create", "Member", "", "c1.Year", items = TestHost.members("YT"))
            h.ok(h.save(Triple(10, "A", "Y1"), Triple(30, "B", "Y1"), Triple(5, "A", "Y2"), Triple(7, "B", "Y2")))
            val aPlusB = """[{"name":"A","aggOprt":"+"},{"name":"B","aggOprt":"+"}]"""
            h.ok(h.command("""{"type":"computing.v1","mainDimName":"Org","mainMeaName":"Amount","filter":[{"name":"Year","values":["Y1"]}],
                "expressionItems":[{"type":"aggExpression.v1","expressLeft":"C","expressRight":$aPlusB},
                {"type":"dragonLambdaExpression.v1","leftMember":"E","rightMembers":[],"expression":"`A` - `B`"},
                {"type":"jsLambdaExpression.v1","leftMember":"D","rightMembers":["A"],"expression":"decimal(A).multiply(decimal(2))"}]}"""))
            h.ok(h.command("""{"type":"computing.v1","mainDimName":"Org","mainMeaName":"Amount","filter":[],
                "expressionItems":[{"type":"multiDimensionAggExpression.v1","axes":[
                {"mainDimName":"Org","expressionItems":[{"type":"aggExpression.v1","expressLeft":"C","expressRight":$aPlusB}]},
                {"mainDimName":"Year","expressionItems":[{"type":"aggExpression.v1","expressLeft":"YT",
                  "expressRight":[{"name":"Y1","aggOprt":"+"},{"name":"Y2","aggOprt":"+"}]}]}]}]}"""))

            val rows = h.rows()
            assertTrue(rows.containsAll(setOf("C/Y1=40", "E/Y1=-20", "D/Y1=20", "C/YT=52")), rows.toString())

            // a dragon lambda with rightMembers after one in Full mode writes only where its factor has data
            h.createCube("c2")
            h.metadata("create", "Member", "", "c2.Org", items = TestHost.members("C", "D"), cube = "c2")
            h.ok(h.save(Triple(10, "A", "Y1"), cube = "c2"))
            h.ok(h.command("""{"type":"computing.v1","mainDimName":"Org","mainMeaName":"Amount","filter":[],"expressionItems":[
                {"type":"dragonLambdaExpression.v1","leftMember":"C","rightMembers":[],"expression":"`A` + 1"},
                {"type":"dragonLambdaExpression.v1","leftMember":"D","rightMembers":["A"],"expression":"A + 1"}]}""", cube = "c2"))
            assertEquals(setOf("D/Y1=11"), h.select("""[{"name":"Org","values":["D"]}]""", cube = "c2"))
        }
    }

    @Test
    fun job07_functions() {
        val root = TestHost.newFolder("job07")
        TestHost("job07", root = root, replicationXml = TestHost.replicationXml(root, true)).use { h ->
            h.createCube()
            h.ok(h.save(Triple(10, "A", "Y1")))
            val defines = h.ok(h.call("getFunctionDefines")).json().map { it["name"].asText() }
            assertEquals(27, defines.size)
            val parameters = mapOf("path" to "c1", "children" to "true", "dimension" to "Org", "members" to """["A","Z"]""",
                "prefixName" to "", "Dimension" to "Org", "Tags" to "", "Members" to """["A"]""", "excludeTag" to "", "name" to "lock1",
                "cellKey" to """{"Org":"A","Year":"Y1"}""", "dimension2Index" to """{"Org":0}""", "count" to "10")
            // getFactors and getFactorsV2 read "path" as a dimension (and member) of the cube, getProperties as a cube name.
            val perFunction = mapOf("getFactors" to mapOf("path" to "Org"), "getFactorsV2" to mapOf("path" to "Org"))
            val failed = ArrayList<String>()
            for (name in defines) {
                val info = h.ok(h.call("getFunctionInfo", "name" to name)).json()
                val olapLevel = info["supportOlapLevel"].asBoolean() && !info["supportCubeLevel"].asBoolean()
                val params = TestHost.mapper.writeValueAsString(parameters + perFunction[name].orEmpty() + ("olapLevel" to olapLevel.toString()))
                val answer = h.command("""{"type":"function.v1","name":"$name","parameters":$params}""", cube = if (olapLevel) "" else "c1")
                if (answer.code != 200) failed.add("$name: ${answer.json()["errorMsg"]?.asText()}")
            }
            assertEquals(listOf<String>(), failed)
            val count = h.ok(h.command("""{"type":"function.v1","name":"getCubeCount","parameters":{"olapLevel":"true"}}""", cube = "")).json()
            assertEquals("1", count["cubeCount"].asText())
            val missing = h.ok(h.command("""{"type":"function.v1","name":"getNotExistMembers","parameters":{"dimension":"Org","members":"[\"A\",\"Z\"]"}}""")).text
            assertContains(missing, "Z")
            assertFalse(missing.contains("\"A\""))
            // a braced path maps several dimensions to members: the result is a JSON array of their nodes
            val v2 = h.ok(h.command("""{"type":"function.v1","name":"getFactorsV2","parameters":{"path":"{\"Org\":\"A\",\"Year\":\"Y1\"}"}}""")).json()
            assertEquals(setOf("Org", "Year"), TestHost.mapper.readTree(v2["result"].asText()).map { it["name"].asText() }.toSet())
        }
    }

    @Test
    fun job08_transactions() {
        // a rollback undoes writes on a master; a node without a role writes at once (FakeWriteTransaction)
        val root = TestHost.newFolder("job08")
        TestHost("job08", root = root, replicationXml = TestHost.replicationXml(root, true)).use { h ->
            // a rolled-back insert leaves its row with no value (a decimal measure keeps null): the rows with a value
            fun TestHost.rows(): Set<String> =
                ok(command("""{"type":"select.v3","dimensions":["Org","Year"],"measures":["Amount"],"filter":[],"excludeNull":true}"""))
                    .rows().map { "${it["Org"]}/${it["Year"]}=${it["Amount"]}" }.toSet()
            h.createCube()
            h.ok(h.save(Triple(10, "A", "Y1")))
            val before = h.ok(h.call("getTransactionVersion", "cubeName" to "c1")).json().asLong()
            val t1 = h.ok(h.call("beginTransaction", "cubeName" to "c1")).json()["transactionId"].asText()
            h.ok(h.save(Triple(30, "B", "Y1"), transaction = t1))
            h.ok(h.call("commitTransaction", "transactionId" to t1))
            val t2 = h.ok(h.call("beginTransaction", "cubeName" to "c1")).json()["transactionId"].asText()
            h.ok(h.save(Triple(99, "B", "Y2"), transaction = t2))
            h.ok(h.call("rollbackTransaction", "transactionId" to t2))

            assertEquals(setOf("A/Y1=10", "B/Y1=30"), h.rows())
            assertTrue(h.ok(h.call("getTransactionVersion", "cubeName" to "c1")).json().asLong() > before)
        }
    }

    @Test
    fun job09_cubeBackupAndRecovery() {
        val root = TestHost.newFolder("job09")
        // the backup folder's name holds an escaped character: the whole name is read
        val backupFolder = File(root, "back&up").apply { mkdirs() }
        val replicationXml = TestHost.replicationXml(root, true).replace(File(root, "backup").path, File(root, "back&amp;up").path)
        TestHost("job09", root = root, replicationXml = replicationXml).use { h ->
            assertEquals(backupFolder.path, h.server.getBackupPath())
            h.createBackupCube()
            h.saveCommitted(Triple(10, "A", "Y1"), Triple(30, "B", "Y2"))
            assertEquals(setOf("A/Y1=10", "B/Y2=30"), h.rows())
            val backup = h.ok(h.command("""{"type":"backup.v1","target":{"type":"direct"}}""")).bytes
            assertTrue(backup.isNotEmpty())
            // the recovery stream follows the command line as raw bytes
            h.ok(h.post("command", """{"type":"recovery.v1","cubeName":"c3"}""".toByteArray().concat("\n".toByteArray()).concat(backup),
                mapOf("cubeName" to "c3")))
            assertEquals(h.rows(), h.select(cube = "c3"))

            assertTrue(h.ok(h.call("pBackup", "cubeName" to "c1", "dateDirName" to "20261217", "type" to "manual")).json().asLong() >= 0)
            val records = h.ok(h.call("getPBackupRecords", "cubeName" to "c1")).json().map { it.asText() }
            assertEquals(1, records.size)
            val pack = h.ok(h.call("packageBackupByRecord", "cubeName" to "c1", "backupPath" to h.server.getBackupPath(), "date" to records[0]))
            assertTrue(pack.bytes.isNotEmpty())
            val timed = h.ok(h.command("""{"type":"timeBackup.v1","time":${System.currentTimeMillis()}}"""))
            assertTrue(timed.bytes.isNotEmpty())
            // the time backup replays the redo up to the time: it holds the committed rows
            h.ok(h.post("command", """{"type":"recovery.v1","cubeName":"c4"}""".toByteArray().concat("\n".toByteArray()).concat(timed.bytes),
                mapOf("cubeName" to "c4")))
            assertEquals(h.rows(), h.select(cube = "c4"))

            // a backup of the old format (file version 4) is restored through the old engine (CubeFactory)
            val old = oldFormatBackup(File(root, "database/c1"), Triple(7L, 1, 0), Triple(8L, 0, 1))
            h.ok(h.post("command", """{"type":"recovery.v1","cubeName":"c5"}""".toByteArray().concat("\n".toByteArray()).concat(old),
                mapOf("cubeName" to "c5")))
            assertEquals(setOf("B/Y1=7", "A/Y2=8"), h.select(cube = "c5"))
        }
    }

    /**
     * A backup of file version 4 (the old format that the CubeFactory stand-in restores): its
     * header, the transaction id, then the files of an old-format cube folder (see the stand-in's
     * top comment): metadata.json exported from the metadata of the cube in [cubeFolder], and one
     * partition with the given rows [Amount, Org position, Year position].
     */
    private fun oldFormatBackup(cubeFolder: File, vararg rows: Triple<Long, Int, Int>): ByteArray {
        val meta = Files.createTempDirectory(cubeFolder.parentFile.parentFile.toPath(), "old_meta_").toFile()
        try {
            cubeFolder.listFiles { f -> f.name.startsWith("cube.meta") }!!.forEach { it.copyTo(File(meta, it.name)) }
            val metadataJson = File(meta, "metadata.json")
            MetadataJsonTools.exportToJsonFile(meta.path, metadataJson.path)
            val keys = ByteArrayOutputStream()
            DataOutputStream(keys).use { out ->
                out.writeInt(2)
                rows.forEach { out.writeInt(it.second); out.writeInt(it.third) }
            }
            val values = ByteArrayOutputStream()
            DataOutputStream(values).use { out -> rows.forEach { out.write(3); out.writeLong(it.first) } }
            val files = listOf("metadata.json" to metadataJson.readBytes(), "keys_0.dat" to keys.toByteArray(),
                "measures_0.txt" to "Amount\n".toByteArray(), "measure_0_0.dat" to values.toByteArray())
            val backup = ByteArrayOutputStream()
            DataOutputStream(backup).use { out ->
                out.write(BackupConstant.backupFileHeader_v4.toByteArray())
                out.writeLong(1)
                out.writeInt(files.size)
                files.forEach { (name, bytes) -> out.writeUTF(name); out.writeLong(bytes.size.toLong()); out.write(bytes) }
            }
            return backup.toByteArray()
        } finally {
            meta.deleteRecursively()
        }
    }

    @Test
    fun job10_databaseBackupAndRecovery() {
        val root = TestHost.newFolder("job10")
        val expected: Set<String>
        val cubes = setOf("c1", "c2", "c3", "c4")
        TestHost("job10", root = root, replicationXml = TestHost.replicationXml(root, true)).use { h ->
            cubes.forEach { h.createBackupCube(it) }
            h.saveCommitted(Triple(10, "A", "Y1"))
            File(root, "redo").copyRecursively(File(root, "redo-old"))
            h.saveCommitted(Triple(30, "B", "Y2"))
            expected = h.rows()
            assertEquals(setOf("A/Y1=10", "B/Y2=30"), expected)
            h.ok(h.call("backupOlap", "backupType" to "Total"))
            assertTrue(h.ok(h.call("getBackupRecords")).json().size() > 0)
            assertEquals(cubes, h.ok(h.call("getBackupCubes")).json().map { it.asText() }.toSet())
            assertEquals(File(root, "backup").path, h.ok(h.call("getBackupPath")).json().asText())
            assertTrue(h.ok(h.call("cleanBackupFiles")).json().isArray)
        }
        // the cubes are restored in parallel: each time all of them
        repeat(12) {
            TestHost("job10r").use { h ->
                h.ok(h.call("recoveryOlap", "redoPath" to File(root, "redo").path, "backupFileDirPath" to File(root, "backup").path))
                assertEquals(cubes, h.ok(h.call("getCubes")).json().map { it.asText() }.toSet())
                assertEquals(expected, h.rows())
            }
        }
        // a redo older than the total backup: the recovery keeps the backup's rows
        TestHost("job10o").use { h ->
            h.ok(h.call("recoveryOlap", "redoPath" to File(root, "redo-old").path, "backupFileDirPath" to File(root, "backup").path))
            assertEquals(expected, h.rows())
        }
    }

    @Test
    fun job11_replication() {
        val web = TestHost.freePort()
        ServerSocket().use { it.bind(InetSocketAddress("127.0.0.2", web)) }
        val bind = TestHost.freePort()
        val masterRoot = TestHost.newFolder("job11m")
        val slaveRoot = TestHost.newFolder("job11s")
        // A master sends a recovery file to the address that a slave connects from, on one machine 127.0.0.1:
        // the slave serves there and the master on 127.0.0.2.
        val m = TestHost("job11m", webHost = "127.0.0.2", port = web, root = masterRoot, replicationXml = TestHost.replicationXml(masterRoot, true, bind))
        val s: TestHost
        try {
            m.createBackupCube()
            // A master logs redo for the rows of a write transaction only (RedoCubeDataObserver: no transaction, no redo).
            m.saveCommitted(Triple(10, "A", "Y1"), Triple(30, "B", "Y2"))
            // The VIP is the master's address: a slave that holds it takes over (RedoReceiver.checkVip), and on
            // one machine every node holds 127.0.0.1, so the slave names the master's, which no interface here carries.
            s = TestHost("job11s", port = web, root = slaveRoot,
                replicationXml = TestHost.replicationXml(slaveRoot, false, bind, "127.0.0.2")
                    .replace("<vip>127.0.0.1</vip>", "<vip>127.0.0.2</vip>"))
            waitUntil(60) { s.call("getCubes").text.contains("c1") && s.call("getRowCount", "cubeName" to "c1").text == "2" }
            assertEquals(setOf("A/Y1=10", "B/Y2=30"), s.rows())
            assertEquals("Master", m.ok(m.call("getStatus")).json().asText())
            assertEquals("Slave", s.ok(s.call("getStatus")).json().asText())
            assertTrue(s.ok(s.call("getReplicationDisplayInfo")).json().size() > 0)
            assertEquals(File(slaveRoot, "redo").path, s.ok(s.call("getRedoPath")).json().asText())
            // a cube recovered on the master: its file reaches the slave before its record, whose replay recovers it there
            val backup = m.ok(m.command("""{"type":"backup.v1","target":{"type":"direct"}}""")).bytes
            m.ok(m.post("command", """{"type":"recovery.v1","cubeName":"c2"}""".toByteArray().concat("\n".toByteArray()).concat(backup),
                mapOf("cubeName" to "c2")))
            waitUntil(60) { s.call("getRowCount", "cubeName" to "c2").text == "2" }
            assertEquals(setOf("A/Y1=10", "B/Y2=30"), s.select(cube = "c2"))
            m.ok(m.call("deleteOutDateRedoFiles"))
            s.ok(s.call("cleanRecoveryTmpFiles"))
            val trace = m.ok(m.call("getRedoTraceInfo", "cubeName" to "c1", "cellKeys" to """[{"Org":"A","Year":"Y1"}]""",
                "measureName" to "Amount", "deadlineTime" to LocalDateTime.now().plusHours(1).toString()))
            assertTrue(trace.json().isArray)
        } finally {
            m.close()
        }
        s.use {
            // the master gone, the slave turns Unavailable (heartbeat timeout and the wait for the VIP), and still switches
            waitUntil(120) { s.call("getStatus").text == "\"Unavailable\"" }
            assertEquals("Unavailable", s.ok(s.call("getStatus")).json().asText())
            s.ok(s.call("slaveToMaster"))
            waitUntil(60) { s.call("getStatus").text == "\"Master\"" }
            assertEquals("Master", s.ok(s.call("getStatus")).json().asText())
            s.saveCommitted(Triple(5, "A", "Y2"))
            assertEquals(setOf("A/Y1=10", "A/Y2=5", "B/Y2=30"), s.rows())
        }
    }

    @Test
    fun job12_catalogue() {
        TestHost("job12").use { h ->
            h.createCube()
            h.ok(h.save(Triple(10, "A", "Y1")))
            File(h.root, "ConcatMe.txt").writeText("call us")
            assertEquals(listOf("c1"), h.ok(h.call("getCubes")).json().map { it.asText() })
            assertEquals("c1", h.ok(h.call("getCubeMetadata", "cubeName" to "c1")).json()["name"].asText())
            assertEquals(listOf("Amount"), h.ok(h.call("getCubeMeasures", "cubeName" to "c1")).json().map { it.asText() })
            assertEquals(listOf("Y1", "Y2"), h.ok(h.call("getMembers", "cubeName" to "c1", "dimName" to "Year")).json().map { it.asText() })
            assertEquals(1, h.ok(h.call("getRowCount", "cubeName" to "c1")).json().asInt())
            assertEquals("c1", h.ok(h.call("getCubeProperties", "cubeName" to "c1")).json()["name"].asText())
            assertTrue(h.ok(h.call("getPlugins")).json().isArray)
            assertTrue(h.ok(h.call("healthReports")).json() != null)
            assertEquals("call us", h.ok(h.call("queryConcatMeInfo")).json().asText())
            h.ok(h.call("checkExecuteByFreeSpace"))
        }
    }

    /**
     * A host with the setting dynamicCalcAndStored on, so that a cube with enabledDS keeps a cache of its dynamically
     * calculated and stored members; the setting is the JVM's, so the test turns it off again through updateConfigItem.
     */
    private fun dsHost(name: String, test: (TestHost) -> Unit) = TestHost(name, extra = mapOf("dynamicCalcAndStored" to "true")).use { h ->
        try {
            test(h)
        } finally {
            h.ok(h.call("updateConfigItem", "name" to "dynamicCalcAndStored", "value" to "false"))
        }
    }

    /** The cube's tasks (getCubeTasks less the rows of their partitions). */
    private fun TestHost.tasks() = ok(call("getCubeTasks", "cubeName" to TestHost.CUBE)).json()["data"].filter { !it["parent"].asBoolean() }

    private fun TestHost.waitTasks() {
        waitUntil(30) { tasks().isEmpty() }
        assertEquals(listOf(), tasks())
    }

    /** The pairs of base and cache partitions whose cache is credible (getDSCacheInfo). */
    private fun TestHost.crediblePartitions() =
        ok(command("""{"type":"function.v1","name":"getDSCacheInfo","parameters":{}}""")).json()["credible_partition"].asText()

    @Test
    fun job13_cubeTasks() = dsHost("job13") { h ->
        h.createCube()
        h.metadata("alter", "Cube", "c1", properties = """{"enabledDS":"true"}""")
        h.metadata("create", "Member", "", "c1.Org", items = """[{"type":"member.v1","name":"Total",
            "properties":{"storageType":"dynamicCalcAndStored"},"factors":[{"type":"aggFactor.v1","name":"A"},{"type":"aggFactor.v1","name":"B"}]}]""")
        h.ok(h.save(Triple(10, "A", "Y1")))
        h.waitTasks()
        // while the cache partition (1) is held, the increments of the next two saves wait in its queue
        val lock = h.server.olapWorkspace.getCubeWorkspace("c1").partitionWorkspaces.tryGet(1)!!.dataLock.writeLock
        try {
            h.ok(h.save(Triple(30, "B", "Y1")))
            h.ok(h.save(Triple(5, "A", "Y2")))
            val tasks = h.tasks()
            assertEquals(listOf("DSCacheIncrement", "DSCacheIncrement"), tasks.map { it["taskType"].asText() })
            h.ok(h.call("cancelSingleTask", "cubeName" to "c1", "partitionId" to 1, "taskId" to tasks[1]["taskId"].asLong()))
        } finally {
            lock.close()
        }
        h.ok(h.call("cancelCubeTasks", "cubeName" to "c1"))
        h.waitTasks()
        // the cancelled increment leaves the cache behind its base: Total is calculated from the base
        assertEquals("[]", h.crediblePartitions())
        assertEquals(setOf("Total/Y1=40", "Total/Y2=5"), h.select("""[{"name":"Org","values":["Total"]}]"""))
    }

    @Test
    fun job14_dynamicCalculation() = dsHost("job14") { h ->
        // a dynamicCalc member is computed when the filter names it (a query with no filter reads the stored members only)
        fun TestHost.rows(): Set<String> = select("""[{"name":"Org","values":["Total"]}]""")
        h.createCube()
        h.metadata("alter", "Cube", "c1", properties = """{"enabledDS":"true"}""")
        h.metadata("create", "Member", "", "c1.Org", items = """[{"type":"member.v1","name":"Total",
            "properties":{"storageType":"dynamicCalc"},"factors":[{"type":"aggFactor.v1","name":"A"},{"type":"aggFactor.v1","name":"B"}]}]""")
        h.ok(h.save(Triple(10, "A", "Y1"), Triple(30, "B", "Y1")))
        assertContains(h.rows(), "Total/Y1=40")
        fun dims() = h.ok(h.call("getDynamicCalcDimensions", "cubeName" to "c1")).json()
        assertEquals("Org", dims()[0]["dimensionName"].asText())
        assertTrue(dims()[0]["existAnyDynamicCalcMember"].asBoolean())

        h.ok(h.call("exchangeDCAndDCS", "cubeName" to "c1", "dynamicCalcAndStoreDims" to "Org"))
        assertTrue(dims()[0]["existAnyDStoredMember"].asBoolean())
        assertFalse(dims()[0]["existAnyDynamicCalcMember"].asBoolean())
        // Total is now read from its rebuilt cache, then from the cache that a save increments
        h.waitTasks()
        assertEquals(setOf("Total/Y1=40"), h.rows())
        h.ok(h.save(Triple(5, "A", "Y2")))
        h.waitTasks()
        assertEquals(setOf("Total/Y1=40", "Total/Y2=5"), h.rows())
        assertContains(h.crediblePartitions(), "(DSCache)")

        h.ok(h.call("exchangeDCAndDCS", "cubeName" to "c1", "dynamicCalcDims" to "Org"))
        assertTrue(dims()[0]["existAnyDynamicCalcMember"].asBoolean())
        h.ok(h.call("cleanDSCacheFolder"))
        assertContains(h.rows(), "Total/Y1=40")
    }

    @Test
    fun job15_benchmark() {
        // the benchmark works in a folder of its own: a cube named benchmark keeps its files, also after a restart
        val root = TestHost.newFolder("job15")
        TestHost("job15", root = root).use { h ->
            h.createCube("benchmark")
            h.ok(h.save(Triple(10, "A", "Y1"), cube = "benchmark"))
            h.ok(h.call("executeBenchmarkTask"))
        }
        TestHost("job15", root = root).use { h ->
            assertEquals(setOf("A/Y1=10"), h.select(cube = "benchmark"))
        }
    }

    @Test
    fun job16_storageGC() {
        val timeout = OlapWorkspace.cubeWorkspaceUnloadTimeout
        val period = OlapWorkspace.gcTimePeriod
        val tmpdir = System.getProperty("java.io.tmpdir")
        OlapWorkspace.cubeWorkspaceUnloadTimeout = 1
        try {
            val root = TestHost.newFolder("job16")
            val temp = File(root, "tmp").apply { mkdirs() }
            System.setProperty("java.io.tmpdir", temp.path)
            TestHost("job16", root = root, extra = mapOf("startGC" to "true", "gcTimePeriod" to "1")).use { h ->
                h.createCube()
                h.ok(h.save(Triple(10, "A", "Y1")))
                val creator = h.server.olapWorkspace.tryGetCubeWorkspaceCreator("c1")!!
                assertTrue(creator.isInitialized)
                waitUntil(15) { !creator.isInitialized }
                assertFalse(creator.isInitialized, "the GC unloads the idle cube")
                assertEquals(setOf("A/Y1=10"), h.rows())
                // an idle sandbox is closed after 4 GC periods
                h.metadata("create", "Sandbox", "sb1", "c1", sandbox = "sb1")
                val sandbox = h.server.olapWorkspace.getSandboxWorkspace("c1", "sb1")
                waitUntil(20) { sandbox.isClosed }
                assertTrue(sandbox.isClosed, "the GC closes the idle sandbox")
            }
            // the JVM's temp folder outlives the server
            assertTrue(temp.isDirectory)
        } finally {
            OlapWorkspace.cubeWorkspaceUnloadTimeout = timeout
            OlapWorkspace.gcTimePeriod = period
            System.setProperty("java.io.tmpdir", tmpdir)
        }
    }
}
