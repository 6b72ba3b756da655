package kd.bos.olapServer2.server

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.LocalDateTime
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import org.junit.jupiter.api.Test

import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * One test a job of the server (the list of jobs of the project), each run through the start.
 */
class JobsTest {
    private fun TestHost.rows(): Set<String> = select()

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

    @Test
    fun job16_storageGC() {
        val timeout = OlapWorkspace.cubeWorkspaceUnloadTimeout
        OlapWorkspace.cubeWorkspaceUnloadTimeout = 1
        try {
            TestHost("job16", extra = mapOf("startGC" to "true", "gcTimePeriod" to "1")).use { h ->
                h.createCube()
                h.ok(h.save(Triple(10, "A", "Y1")))
                val creator = h.server.olapWorkspace.tryGetCubeWorkspaceCreator("c1")!!
                assertTrue(creator.isInitialized)
                val deadline = System.currentTimeMillis() + 15_000
                while (creator.isInitialized && System.currentTimeMillis() < deadline) Thread.sleep(200)
                assertFalse(creator.isInitialized, "the GC unloads the idle cube")
                assertEquals(setOf("A/Y1=10"), h.rows())
            }
        } finally {
            OlapWorkspace.cubeWorkspaceUnloadTimeout = timeout
        }
    }
}
