package kd.bos.olapServer2.server

import java.math.BigDecimal
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue

import org.junit.jupiter.api.Test

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonScriptBuiltin

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest {
    private fun TestHost.fails(answer: Answer): String {
        assertEquals(500, answer.code, answer.text)
        val info = answer.json()
        assertTrue(info["stackTrace"].size() > 0, answer.text)
        return info["errorMsg"].asText()
    }

    @Test
    fun metadataRules() {
        TestHost("metadataRules").use { h ->
            h.createCube()
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Org","ownerUniqueName":"c1",
                "properties":{"dataType":"decimal"}}"""))
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"other"}"""))
            h.ok(h.save(Triple(10, "A", "Y1")))
            // a new dimension of a cube with rows needs a default member (or allowNull); the rows take it
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Ver","ownerUniqueName":"c1"}"""))
            h.metadata("create", "Dimension", "Ver", "c1", """{"defaultMemberName":"V0"}""")
            val rows = h.ok(h.command("""{"type":"select.v3","dimensions":["Ver"],"measures":["Amount"],"filter":[]}""")).rows()
            assertEquals(listOf(mapOf("Amount" to "10", "Ver" to "V0")), rows)
            // a guarded drop keeps a cube with rows
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Cube","name":"c1",
                "properties":{"preventDropCubeWhenRowExists":"true"}}"""))
            // a sandbox takes member creates and alters only
            h.metadata("create", "Sandbox", "sb1", "c1", sandbox = "sb1")
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Member","ownerUniqueName":"c1.Org",
                "items":${TestHost.members("A")}}""", sandbox = "sb1"))
            assertEquals(listOf("c1"), h.ok(h.call("getCubes")).json().map { it.asText() })
        }
    }

    @Test
    fun expressionLanguage() {
        val x = BigDecimal(5)
        val ctx = IExecuteContext { if (it is IVariantExpr && it.name == "x") x else null }
        fun eval(text: String): String? = when (val v = DragonScriptBuiltin.parse(text).execute(ctx)) {
            is Number -> BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
            else -> v?.toString()
        }
        assertEquals("7", eval("1 + 2 * 3"))
        assertEquals("9", eval("(1 + 2) * 3"))
        assertEquals("2", eval("10 % 4"))
        assertEquals("2.5", eval("5 / 2"))
        assertEquals("-4", eval("-x + 1"))
        assertEquals("big", eval("x > 3 && !(x == 4) ? 'big' : 'small'"))
        assertEquals("true", eval("x >= 5 || x < 0"))
        assertEquals("true", eval("x != 6"))
        assertEquals("2.5", eval("abs(-2.5)"))
        assertEquals("2.35", eval("round(2.345, 2)"))
        assertEquals("9", eval("div(1, 0, 9)"))
        assertEquals("true", eval("isNull(null)"))
        assertEquals("3", eval("decimal('3')"))
        assertEquals("true", eval("startsWith('abc', 'ab')"))
        assertFails { DragonScriptBuiltin.parse("1 +") }
        assertFails { DragonScriptBuiltin.parse("noSuchFunction(1)") }
        assertFails { DragonScriptBuiltin.parse("(1 + 2") }
    }
}
