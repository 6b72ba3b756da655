/*
 * Drives a server run by TestHost through its command and call endpoints, checking that metadata,
 * query and save requests keep their rules and that bad requests fail. Each test opens its own
 * TestHost in a use block, so the host is closed even when an assertion throws. Most tests start
 * with createCube and save rows with h.save(Triple(amount, org, year)), then assert through h.ok
 * or h.fails and read rows back. One test runs the script parser with no host, and two build a
 * replication master from a folder and its replicationXml.
 */
package kd.bos.olapServer2.server

import java.math.BigDecimal
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonScriptBuiltin
import kd.bos.olapServer2.replication.ReplicationMaster

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest {
    @Test
    fun metadataRules() {
        TestHost("metadataRules").use { h ->
            h.createCube()
            // A measure that takes the name of the cube's Org dimension is expected to fail, and
            // so is the Cube create on the next line, which has no owner.
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Org","ownerUniqueName":"c1",
                "properties":{"dataType":"decimal"}}"""))
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"other"}"""))
            h.ok(h.save(Triple(10, "A", "Y1")))
            // an agg shield rule naming an unknown dimension is refused and not saved: the metadata commands below still pass
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"create","metadataType":"AggShieldRule","ownerUniqueName":"c1",
                "items":[{"type":"aggShieldRuleBlackList.v1","name":"bad","items":["Planet"]}]}"""))
            // so is one naming a dimension twice
            assertContains(h.fails(h.command("""{"type":"updateMetadata.v1","action":"create","metadataType":"AggShieldRule","ownerUniqueName":"c1",
                "items":[{"type":"aggShieldRuleBlackList.v1","name":"twice","items":["Year","Year"]}]}""")), "[Year, Year]")
            // a dimension that a past-periods rule groups by cannot take simple members
            h.metadata("create", "Dimension", "Period", "c1", """{"defaultMemberName":"P1"}""")
            // The Period dimension gets a second member so that the past-periods rule below has
            // members to group by.
            h.metadata("create", "Member", "", "c1.Period", items = TestHost.members("P2"))
            h.metadata("create", "AggShieldRule", "", "c1", items = """[{"type":"aggShieldRuleDataPartition.v1","name":"past","pastPeriods":["P1"]}]""")
            assertContains(h.fails(h.command("""{"type":"updateMetadata.v1","action":"alter","metadataType":"Dimension","name":"Period",
                "ownerUniqueName":"c1","properties":{"supportSimpleMember":"true"}}""")), "cannot be changed")
            // a new dimension of a cube with rows needs a default member (or allowNull); the rows take it
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Ver","ownerUniqueName":"c1"}"""))
            h.metadata("create", "Dimension", "Ver", "c1", """{"defaultMemberName":"V0"}""")
            // The only row saved so far is 10 on A/Y1, so the one grouped row is Ver V0 holding
            // 10.
            val rows = h.ok(h.command("""{"type":"select.v3","dimensions":["Ver"],"measures":["Amount"],"filter":[]}""")).rows()
            assertEquals(listOf(mapOf("Amount" to "10", "Ver" to "V0")), rows)
            // a guarded drop keeps a cube with rows
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Cube","name":"c1",
                "properties":{"preventDropCubeWhenRowExists":"true"}}"""))
            // a sandbox takes member creates and alters only
            h.metadata("create", "Sandbox", "sb1", "c1", sandbox = "sb1")
            // Dropping a member inside the sandbox must fail, because a sandbox takes only member
            // creates and alters.
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Member","ownerUniqueName":"c1.Org",
                "items":${TestHost.members("A")}}""", sandbox = "sb1"))
            // Only c1 is listed: creating the sandbox added no cube, and the guarded drop left c1
            // in place.
            assertEquals(listOf("c1"), h.ok(h.call("getCubes")).json().map { it.asText() })
            // alters of a cube's properties beside creates of other cubes: each answers, the last value stays
            val pool = Executors.newSingleThreadExecutor()
            // Counts the alters sent; each alter writes owner o<n> and then increments n.
            var n = 0
            try {
                // One pool thread creates cubes k0 to k99 while this thread keeps sending alters
                // to c1 until the creates finish.
                val creates = pool.submit { repeat(100) { h.metadata("create", "Cube", "k$it", cube = "k$it") } }
                while (!creates.isDone) h.metadata("alter", "Cube", "c1", properties = """{"owner":"o${n++}"}""")
                // get() rethrows any failure of a create, so a refused create fails the test.
                creates.get()
            } finally {
                pool.shutdown()
            }
            // The last alter sent wins: after three alters n is 3 and the owner must be o2.
            assertEquals("o${n - 1}", h.ok(h.call("getCubeProperties", "cubeName" to "c1")).json()["owner"].asText())
        }
    }

    @Test
    fun expressionLanguage() {
        val x = BigDecimal(5)
        // The context resolves only the variable x, as 5; any other expression resolves to null.
        val ctx = IExecuteContext { if (it is IVariantExpr && it.name == "x") x else null }
        // Numbers are normalised so that 2.50 prints as "2.5" and 7.0 as "7"; other results, such
        // as booleans, go through toString.
        fun eval(text: String): String? = when (val v = DragonScriptBuiltin.parse(text).execute(ctx)) {
            is Number -> BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
            else -> v?.toString()
        }
        assertEquals("7", eval("1 + 2 * 3"))
        assertEquals("9", eval("(1 + 2) * 3"))
        assertEquals("2", eval("10 % 4"))
        // 5 / 2 gives 2.5, so division is not integer division.
        assertEquals("2.5", eval("5 / 2"))
        // x is 5, so -x + 1 is -5 + 1 = -4: the minus binds to x before the addition.
        assertEquals("-4", eval("-x + 1"))
        // With x = 5, 5 > 3 is true and !(5 == 4) is true, so the ternary picks 'big'.
        assertEquals("big", eval("x > 3 && !(x == 4) ? 'big' : 'small'"))
        assertEquals("true", eval("x >= 5 || x < 0"))
        assertEquals("true", eval("x != 6"))
        assertEquals("2.5", eval("abs(-2.5)"))
        // The expected 2.35 means the tie at the third decimal rounds up.
        assertEquals("2.35", eval("round(2.345, 2)"))
        // With a zero divisor, div is expected to return its third argument, 9.
        assertEquals("9", eval("div(1, 0, 9)"))
        assertEquals("true", eval("isNull(null)"))
        assertEquals("3", eval("decimal('3')"))
        assertEquals("true", eval("startsWith('abc', 'ab')"))
        // Broken syntax and unknown function names both fail at parse time, before any execute.
        assertFails { DragonScriptBuiltin.parse("1 +") }
        assertFails { DragonScriptBuiltin.parse("noSuchFunction(1)") }
        assertFails { DragonScriptBuiltin.parse("(1 + 2") }
    }

    @Test
    fun queryRules() {
        TestHost("queryRules").use { h ->
            h.createCube()
            h.metadata("create", "Member", "", "c1.Org", items = """[{"type":"member.v1","name":"Total",
                "properties":{"storageType":"dynamicCalc"},"factors":[{"type":"aggFactor.v1","name":"A"},{"type":"aggFactor.v1","name":"B"}]}]""")
            h.ok(h.save(Triple(10, "A", "Y1"), Triple(20, "A", "Y2"), Triple(30, "B", "Y1")))
            // Every query groups by Org and Year and reduces its rows to a set of
            // "Org/Year=Amount" strings, so row order does not matter.
            fun query(extra: String, type: String = "select.v3") = h.ok(h.command(
                """{"type":"$type","dimensions":["Org","Year"],"measures":["Amount"],$extra}""")).rows()
                .map { "${it["Org"]}/${it["Year"]}=${it["Amount"]}" }.toSet()

            // Separate filter entries are ANDed: Y1 with A or B leaves A/Y1 and B/Y1.
            assertEquals(setOf("A/Y1=10", "B/Y1=30"), query(""""filter":[{"name":"Year","values":["Y1"]},{"name":"Org","values":["A","B"]}]"""))
            // The or-groups match (A, Y1) or (B, Y1 or Y2); B has no Y2 row, so only B/Y1 comes
            // from the second group.
            assertEquals(setOf("A/Y1=10", "B/Y1=30"), query(""""filter":[],"OrFilter":{"orFilters":[
                {"andFilters":[{"name":"Org","values":["A"]},{"name":"Year","values":["Y1"]}]},{"andFilters":[{"name":"Org","values":["B"]},{"name":"Year","values":["Y1","Y2"]}]}]}"""))
            // The measure filter drops 10 and keeps the rows holding 20 and 30.
            assertEquals(setOf("A/Y2=20", "B/Y1=30"), query(""""filter":[{"name":"Org","values":["A","B"]}],"measureFilter":"Amount > 15""""))
            // Rows are sorted by Amount descending before top 1 keeps the first, so only 30 is
            // left.
            assertEquals(setOf("B/Y1=30"), query(""""filter":[{"name":"Org","values":["A","B"]}],"top":1,"orderBy":[{"name":"Amount","type":"DESC"}]"""))
            // a calculated member is computed by select.v3 and left out by select.v1
            assertEquals(setOf("Total/Y1=40", "Total/Y2=20"), query(""""filter":[{"name":"Org","values":["Total"]}]"""))
            assertEquals(setOf(), query(""""filter":[{"name":"Org","values":["Total"]}]""", "select.v1"))
            // A measureFilter that is arithmetic and not a comparison is refused.
            h.fails(h.command("""{"type":"select.v3","dimensions":["Org"],"measures":["Amount"],"filter":[],"measureFilter":"Amount + 1"}"""))
        }
    }

    @Test
    fun saveRules() {
        TestHost("saveRules").use { h ->
            h.createCube()
            h.metadata("create", "Member", "", "c1.Org", items = """[{"type":"member.v1","name":"Total",
                "properties":{"storageType":"dynamicCalc"},"factors":[{"type":"aggFactor.v1","name":"A"},{"type":"aggFactor.v1","name":"B"}]}]""")
            h.ok(h.save(Triple(10, "A", "Y1")))
            // increment adds to the stored value, a plain save replaces it
            h.ok(h.command("""{"type":"save.v2","dimensions":["Org","Year"],"measures":["Amount"],"fixedDimensions":[],"isIncrement":true}""",
                """[5,"A","Y1"]"""))
            // B/Y1 is saved twice; the second plain save replaces 7 with 8.
            h.ok(h.save(Triple(7, "B", "Y1")))
            h.ok(h.save(Triple(8, "B", "Y1")))
            // a row of a calculated member is skipped, or refused when disallowDynamicData is set
            h.ok(h.save(Triple(99, "Total", "Y2")))
            h.fails(h.command("""{"type":"save.v2","dimensions":["Org","Year"],"measures":["Amount"],"fixedDimensions":[],
                "disallowDynamicData":true}""", """[99,"Total","Y2"]"""))
            // a row of the wrong width, or a value that is not a number, fails the save
            h.fails(h.command(TestHost.SAVE_V2, """[1,"A","Y2","extra"]"""))
            h.fails(h.command(TestHost.SAVE_V2, """["x","A","Y2"]"""))
            // with no filter, a select computes calculated members only when asked (includeDynamicMemberWhenNullFilter)
            val rows = h.ok(h.command("""{"type":"select.v3","dimensions":["Org","Year"],"measures":["Amount"],"filter":[],
                "includeDynamicMemberWhenNullFilter":true}""")).rows().map { "${it["Org"]}/${it["Year"]}=${it["Amount"]}" }.toSet()
            // A/Y1 is 10 + 5 = 15 after the increment, B/Y1 is 8, and Total/Y1 is 15 + 8 = 23.
            assertEquals(setOf("A/Y1=15", "B/Y1=8", "Total/Y1=23"), rows)
        }
    }

    @Test
    fun failingCallsAnswer500WithExceptionInfo() {
        TestHost("errors").use { h ->
            h.createCube()
            h.ok(h.save(Triple(10, "A", "Y1")))
            h.fails(h.command("""{"type":"select.v3","dimensions":["Org"],"measures":["Amount"],"filter":[]}""", cube = "nope"))
            // A row saved with Org as its only dimension is expected to fail.
            h.fails(h.command("""{"type":"save.v2","dimensions":["Org"],"measures":["Amount"],"fixedDimensions":[]}""", """[1,"A"]"""))
            h.fails(h.command("""{"type":"unknown.v9"}"""))
            h.fails(h.command("""{"type":"function.v1","name":"noSuchFunction","parameters":{}}"""))
            h.fails(h.call("noSuchCall"))
            // The failure text for an unknown transaction id is kept, and commit and rollback must
            // fail with the same text.
            val unknown = h.fails(h.save(Triple(1, "A", "Y1"), transaction = "no-such-transaction"))
            assertEquals(unknown, h.fails(h.call("commitTransaction", "transactionId" to "no-such-transaction")))
            assertEquals(unknown, h.fails(h.call("rollbackTransaction", "transactionId" to "no-such-transaction")))
            h.fails(h.command("""{"type":"backup.v1","target":{"type":"direct"}}""", sandbox = "sb1"))
            // dbmanage calls need the node's token
            h.fails(h.post("dbmanage/getRecoveryFilesByStartLsn", headers = mapOf("startLsn" to "0")))
            // None of the failed calls above changed the data: the single saved row is still
            // there.
            assertEquals(setOf("A/Y1=10"), h.select())
        }
    }

    /**
     * A write transaction's metadata read lock belongs to the thread that took it at the begin:
     * the commit must release it there, whichever thread of the host serves the commit.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun transactionEndsOnTheThreadOfItsBegin() {
        val root = TestHost.newFolder("transactionThread")
        TestHost("transactionThread", root = root, replicationXml = TestHost.replicationXml(root, true)).use { h ->
            h.createCube()
            // The transaction id comes from the begin's JSON answer and is passed to the save and
            // the commit.
            val t = h.ok(h.call("beginTransaction", "cubeName" to "c1")).json()["transactionId"].asText()
            h.ok(h.save(Triple(10, "A", "Y1"), transaction = t))
            // requests that wait for the rest of their body hold every thread of the host's pool, the begin's among them
            val held = (1..16).map {
                Socket(h.webHost, h.port).apply {
                    getOutputStream().write("POST ${OlapHttpHost.ROOT}command HTTP/1.1\r\nHost: h\r\nContent-Length: 9\r\n\r\n{".toByteArray())
                }
            }
            // Counts the threads currently stopped in OlapHttpHost's readLine, which are the
            // threads held by the sockets.
            fun waiting() = Thread.getAllStackTraces().values.count { s -> s.any { it.methodName == "readLine" && it.className == OlapHttpHost::class.java.name } }
            // Waits until every socket holds a thread, so that the commit is sent while those
            // threads are all blocked.
            while (waiting() < held.size) Thread.sleep(50)
            val master = h.server.replicationWorkspace.currentNode.value as ReplicationMaster
            // The checkpoint is read before the commit so the test can check below that the commit
            // moved it forward.
            val checkPoint = master.currentLSNContext.checkPoint
            h.ok(h.call("commitTransaction", "transactionId" to t))
            // Closing the sockets ends the reads and frees the pool threads.
            held.forEach { it.close() }
            assertEquals(setOf("A/Y1=10"), h.select())
            assertTrue(master.currentLSNContext.checkPoint > checkPoint)
        }
    }

    @Test
    fun nodeRoleRules() {
        TestHost("roles").use { h ->
            h.fails(h.call("getRedoPath"))
            h.fails(h.call("slaveToMaster"))
            // Without a role, deleteOutDateRedoFiles answers Instant.MAX as text, and no backup
            // records exist.
            assertEquals(java.time.Instant.MAX.toString(), h.ok(h.call("deleteOutDateRedoFiles")).json().asText())
            assertEquals(0, h.ok(h.call("getBackupRecords")).json().size())
        }
        val root = TestHost.newFolder("rolesMaster")
        TestHost("rolesMaster", root = root, replicationXml = TestHost.replicationXml(root, true)).use { h ->
            // a whole-database recovery runs only on a node without a role
            h.fails(h.call("recoveryOlap", "redoPath" to "", "backupFileDirPath" to root.path))
            // A timed backup one hour ahead (3,600,000 ms) is expected to fail on the master node.
            h.fails(h.command("""{"type":"timeBackup.v1","time":${System.currentTimeMillis() + 3_600_000}}"""))
        }
    }
}
