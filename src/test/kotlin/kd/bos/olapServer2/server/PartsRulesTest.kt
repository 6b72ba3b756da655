package kd.bos.olapServer2.server

import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import org.junit.jupiter.api.Test

import kd.bos.olapServer2.backup.BackupConstant

/**
 * The rules, branches and error paths of computing, metadata, sandboxes and cube backup/recovery.
 */
class PartsRulesTest {
    private fun computing(filter: String, items: String, main: String = """"mainDimName":"Org","mainMeaName":"Amount""""): String =
        """{"type":"computing.v1",$main,"filter":$filter,"expressionItems":$items}"""

    private fun agg(left: String, vararg right: Pair<String, String>): String =
        """{"type":"aggExpression.v1","expressLeft":"$left","expressRight":[${right.joinToString(",") {
            """{"name":"${it.first}","aggOprt":"${it.second}"}""" }}]}"""

    @Test
    fun computingRules() {
        TestHost("computingRules").use { h ->
            h.createCube()
            h.metadata("create", "Member", "", "c1.Org", items = TestHost.members("C", "D", "F"))
            h.ok(h.save(Triple(20, "A", "Y1"), Triple(3, "B", "Y1"), Triple(5, "A", "Y2"), Triple(2, "B", "Y2")))
            // "-" goes by the multi-dimension aggregation, "*" and "/" by the agg unit; the filter limits the cells to Y1,
            // and the quotient is stored with the scale of the decimal measure (15 places, rounded half up)
            h.ok(h.command(computing("""[{"name":"Year","values":["Y1"]}]""",
                "[${agg("C", "A" to "+", "B" to "-")},${agg("D", "A" to "+", "B" to "*")},${agg("F", "A" to "+", "B" to "/")}]")))
            val stored = h.select()
            assertEquals(setOf("A/Y1=20", "B/Y1=3", "A/Y2=5", "B/Y2=2", "C/Y1=17", "D/Y1=60", "F/Y1=6.666666666666667"), stored)

            // an aggregation, or a lambda, that writes to a dimension the filter limits is refused
            h.fails(h.command(computing("""[{"name":"Org","values":["A","B","C"]}]""", "[${agg("C", "A" to "+", "B" to "+")}]")))
            h.fails(h.command(computing("""[{"name":"Org","values":["A","B","C"]}]""",
                """[{"type":"dragonLambdaExpression.v1","leftMember":"C","rightMembers":[],"expression":"`A` + `B`"}]""")))
            // a missing member on either side, an unknown operator, an unknown measure or main dimension is refused
            h.fails(h.command(computing("[]", "[${agg("Z", "A" to "+")}]")))
            h.fails(h.command(computing("[]", "[${agg("C", "A" to "+", "Z" to "*")}]")))
            h.fails(h.command(computing("[]", "[${agg("C", "A" to "+", "B" to "%")}]")))
            h.fails(h.command(computing("[]", "[${agg("C", "A" to "+")}]", """"mainDimName":"Org","mainMeaName":"Nope"""")))
            h.fails(h.command(computing("[]", "[${agg("C", "A" to "+")}]", """"mainDimName":"Nope","mainMeaName":"Amount"""")))
            // an aggregation needs a main dimension
            h.fails(h.command(computing("[]", "[${agg("C", "A" to "+", "B" to "*")}]", """"mainDimName":"","mainMeaName":"Amount"""")))
            assertEquals(stored, h.select())
        }
    }

    @Test
    fun validDataRules() {
        TestHost("validDataRules").use { h ->
            h.createCube()
            fun rule(dim: String) = h.command("""{"type":"updateMetadata.v1","action":"repair","metadataType":"ValidDataRule","name":"",
                "ownerUniqueName":"c1","items":[{"type":"validRule.v1","name":"r1","validSets":[{"type":"validSet.v1","name":"s1",
                "filters":[{"name":"$dim","values":["A"]}]}]}]}""")
            h.fails(rule("Nope"))
            h.ok(rule("Org"))
            // a row outside the valid sets is skipped, or refused when disallowInvalidData is set
            h.ok(h.save(Triple(10, "A", "Y1"), Triple(20, "B", "Y1")))
            h.fails(h.command("""{"type":"save.v2","dimensions":["Org","Year"],"measures":["Amount"],"fixedDimensions":[],
                "disallowInvalidData":true}""", """[30,"B","Y2"]"""))
            assertEquals(setOf("A/Y1=10"), h.select())
            // neither the member nor the dimension that a rule names can be dropped
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Member","name":"A","ownerUniqueName":"c1.Org"}"""))
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Dimension","name":"Org","ownerUniqueName":"c1"}"""))
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"ValidDataRule","name":"r9","ownerUniqueName":"c1"}"""))
            // without the rule the row is written
            h.metadata("drop", "ValidDataRule", "r1", "c1")
            h.ok(h.save(Triple(20, "B", "Y1")))
            assertEquals(setOf("A/Y1=10", "B/Y1=20"), h.select())
        }
    }

    @Test
    fun partitions() {
        TestHost("partitions").use { h ->
            h.createCube()
            h.ok(h.save(Triple(10, "A", "Y1"), Triple(20, "B", "Y2")))
            fun partition(action: String, vararg dims: String) = h.command("""{"type":"updateMetadata.v1","action":"$action",
                "metadataType":"Partition","name":"","ownerUniqueName":"c1",
                "items":[${dims.joinToString(",") { """{"type":"partition.v1","name":"$it"}""" }}]}""")
            // only repair, on known dimensions, leaving one dimension out of the partition
            h.fails(partition("create", "Org"))
            h.fails(partition("repair", "Nope"))
            h.fails(partition("repair", "Org", "Year"))
            h.ok(partition("repair", "Org"))
            assertTrue(h.server.olapWorkspace.getCubeWorkspace("c1").metadata.enabledPartition)
            // the rows move into the partitions; writes and filtered queries go to them
            h.ok(h.save(Triple(30, "B", "Y1"), Triple(5, "A", "Y1")))
            assertEquals(setOf("A/Y1=5", "B/Y1=30", "B/Y2=20"), h.select())
            assertEquals(setOf("B/Y1=30", "B/Y2=20"), h.select("""[{"name":"Org","values":["B"]}]"""))
            assertEquals(setOf("A/Y1=5", "B/Y1=30"), h.select("""[{"name":"Year","values":["Y1"]}]"""))
            // a new member of the partition dimension takes rows too
            h.metadata("create", "Member", "", "c1.Org", items = TestHost.members("C"))
            h.ok(h.save(Triple(7, "C", "Y2")))
            assertEquals(setOf("C/Y2=7"), h.select("""[{"name":"Org","values":["C"]}]"""))
            assertEquals(4, h.ok(h.call("getRowCount", "cubeName" to "c1")).json().asInt())
            // a group whose member pattern holds an apostrophe is accepted, and writes and queries still go through
            h.ok(h.command("""{"type":"updateMetadata.v1","action":"repair","metadataType":"Partition","name":"","ownerUniqueName":"c1",
                "items":[{"type":"partition.v2","name":"Org","groups":{"G1":["A","{O'.*}"]},"hashSize":0}]}"""))
            h.ok(h.save(Triple(10, "A", "Y1")))
            assertEquals(setOf("A/Y1=10", "B/Y1=30", "B/Y2=20", "C/Y2=7"), h.select())
        }
    }

    @Test
    fun memberAndDimensionRules() {
        TestHost("memberRules").use { h ->
            h.createCube()
            h.ok(h.save(Triple(10, "A", "Y1")))
            // a single member may be renamed, and its rows follow it; a rename in a list of items is refused
            h.metadata("alter", "Member", "A", "c1.Org", """{"newName":"A2"}""")
            assertEquals(listOf("A2", "B"), h.ok(h.call("getMembers", "cubeName" to "c1", "dimName" to "Org")).json().map { it.asText() })
            assertEquals(setOf("A2/Y1=10"), h.select())
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"alter","metadataType":"Member","ownerUniqueName":"c1.Org",
                "items":[{"type":"member.v1","name":"B","properties":{"newName":"B2"}}]}"""))
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"alter","metadataType":"Member","name":"B","ownerUniqueName":"c1.Org",
                "properties":{"noSuchProperty":"x"}}"""))
            // a member with rows is dropped only when the command allows it
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Member","name":"A2","ownerUniqueName":"c1.Org"}"""))
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Member","name":"A2","ownerUniqueName":"c1.Org",
                "properties":{"allowDropMemberWithNullData":"true"}}"""))
            assertEquals(setOf("A2/Y1=10"), h.select())
            // a dimension that an agg shield rule names, an unknown one, and the last one are not dropped
            h.metadata("create", "Dimension", "Region", "c1", """{"defaultMemberName":"R0"}""")
            h.metadata("create", "AggShieldRule", "", "c1", items = """[{"type":"aggShieldRuleBlackList.v1","name":"noRegion","items":["Region"]}]""")
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Dimension","name":"Region","ownerUniqueName":"c1"}"""))
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Dimension","name":"Nope","ownerUniqueName":"c1"}"""))
            h.metadata("drop", "Dimension", "Year", "c1")
            h.metadata("drop", "AggShieldRule", "", "c1", items = """[{"type":"aggShieldRuleBlackList.v1","name":"noRegion","items":["Region"]}]""")
            h.metadata("drop", "Dimension", "Region", "c1")
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"drop","metadataType":"Dimension","name":"Org","ownerUniqueName":"c1"}"""))
            val rows = h.ok(h.command("""{"type":"select.v3","dimensions":["Org"],"measures":["Amount"],"filter":[]}""")).rows()
            assertEquals(listOf(mapOf("Amount" to "10", "Org" to "A2")), rows)
        }
    }

    @Test
    fun sandboxRules() {
        TestHost("sandboxRules").use { h ->
            h.createCube()
            h.metadata("create", "Member", "", "c1.Org", items = TestHost.members("C"))
            h.ok(h.save(Triple(10, "A", "Y1"), Triple(30, "B", "Y1")))
            fun sandbox(action: String, name: String = "sb1", owner: String = "c1") = h.command("""{"type":"updateMetadata.v1",
                "action":"$action","metadataType":"Sandbox","name":"$name","ownerUniqueName":"$owner"}""", sandbox = "sb1")
            h.fails(sandbox("create", owner = "c2"))
            h.fails(sandbox("create", name = "sb2"))
            h.ok(sandbox("create"))
            h.fails(sandbox("create"))
            h.fails(sandbox("alter"))
            // no sandbox of that name; no measure in a sandbox
            h.fails(h.command("""{"type":"select.v3","dimensions":["Org"],"measures":["Amount"],"filter":[]}""", sandbox = "sb9"))
            h.fails(h.command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Qty","ownerUniqueName":"c1",
                "properties":{"dataType":"decimal"}}""", sandbox = "sb1"))
            // computing in a sandbox writes to the sandbox only
            h.ok(h.command(computing("[]", "[${agg("C", "A" to "+", "B" to "+")}]"), sandbox = "sb1"))
            assertTrue(h.select(sandbox = "sb1").contains("C/Y1=40"), h.select(sandbox = "sb1").toString())
            assertEquals(setOf("A/Y1=10", "B/Y1=30"), h.select())
            h.ok(sandbox("drop"))
            h.fails(h.command("""{"type":"select.v3","dimensions":["Org"],"measures":["Amount"],"filter":[]}""", sandbox = "sb1"))
        }
    }

    @Test
    fun backupAndRecoveryErrors() {
        TestHost("backupErrors").use { h ->
            h.createCube()
            h.ok(h.save(Triple(10, "A", "Y1")))
            fun recover(cube: String, stream: ByteArray) =
                h.post("command", """{"type":"recovery.v1","cubeName":"$cube"}""".toByteArray().concat("\n".toByteArray()).concat(stream),
                    mapOf("cubeName" to cube))
            h.fails(h.command("""{"type":"backup.v1","target":{"type":"direct"}}""", cube = "nope"))
            // a stream shorter than a header, a foreign one, a header of an unknown version
            h.fails(recover("r1", "short".toByteArray()))
            h.fails(recover("r2", ByteArray(64) { 'x'.code.toByte() }))
            val unknownVersion = (BackupConstant.backupFileHeader + "9".repeat(23)).substring(0, 23).toByteArray()
            h.fails(recover("r3", unknownVersion.concat(ByteArray(16))))
            // a header alone, the rest of the stream missing
            h.fails(recover("r4", BackupConstant.backupFileHeader_v7.toByteArray()))
            // a backup cut short: the partly restored cube is removed
            h.metadata("create", "Cube", "b1", cube = "b1")
            h.metadata("create", "Dimension", "Org", "b1", cube = "b1")
            h.metadata("create", "Member", "", "b1.Org", items = TestHost.members("A", "B"), cube = "b1")
            h.metadata("create", "Measure", "Qty", "b1", """{"dataType":"int64","dataFormat":"int64.v1"}""", cube = "b1")
            h.ok(h.command("""{"type":"save.v2","dimensions":["Org"],"measures":["Qty"],"fixedDimensions":[]}""", "[1,\"A\"]\n[2,\"B\"]", "b1"))
            val backup = h.ok(h.command("""{"type":"backup.v1","target":{"type":"direct"}}""", cube = "b1")).bytes
            h.fails(recover("r5", backup.copyOf(backup.size / 2)))
            assertEquals(setOf("c1", "b1"), h.ok(h.call("getCubes")).json().map { it.asText() }.toSet())
            assertFalse(File(h.root, "database/r4").exists())
            assertFalse(File(h.root, "database/r5").exists())
            assertEquals(setOf("A/Y1=10"), h.select())
        }
    }

    @Test
    fun metadataKinds() {
        TestHost("metadataKinds").use { h ->
            h.createCube()
            fun kind(action: String, type: String, owner: String, items: String, name: String = "", properties: String = "{}", cube: String = "c1") =
                h.command("""{"type":"updateMetadata.v1","action":"$action","metadataType":"$type","name":"$name","ownerUniqueName":"$owner",
                    "properties":$properties,"items":$items}""", cube = cube)
            fun factor(name: String, op: String = "PLUS") = """{"type":"aggFactor.v1","name":"$name","aggOperator":"$op"}"""
            // agg factors of a calculated member: create adds to them, alter changes an operator, drop takes one away, repair
            // replaces them all; a factor already there, an operator a calculated member can't take, an unknown member, the
            // member itself, and a change of a factor it doesn't have are refused
            h.metadata("create", "Member", "", "c1.Org", items = """[{"type":"member.v1","name":"C"},{"type":"member.v1","name":"Total",
                "properties":{"storageType":"dynamicCalc"},"factors":[${factor("A")}]}]""")
            h.ok(h.save(Triple(10, "A", "Y1"), Triple(3, "B", "Y1"), Triple(5, "C", "Y1")))
            fun total() = h.select("""[{"name":"Org","values":["Total"]}]""")
            h.metadata("create", "AggFactor", "", "c1.Org.Total", items = "[${factor("B")},${factor("C", "SUBTRACT")}]")
            assertEquals(setOf("Total/Y1=8"), total())
            h.metadata("alter", "AggFactor", "", "c1.Org.Total", items = "[${factor("C")}]")
            assertEquals(setOf("Total/Y1=18"), total())
            h.metadata("drop", "AggFactor", "", "c1.Org.Total", items = "[${factor("B")}]")
            assertEquals(setOf("Total/Y1=15"), total())
            h.metadata("repair", "AggFactor", "", "c1.Org.Total", items = "[${factor("B")}]")
            for ((action, item) in listOf("create" to factor("B"), "create" to factor("A", "MULTIPLY"), "create" to factor("Z"),
                    "create" to factor("Total"), "alter" to factor("A"))) {
                h.fails(kind(action, "AggFactor", "c1.Org.Total", "[$item]"))
            }
            assertEquals(setOf("Total/Y1=3"), total())

            // a calculated member that adds the members without a tag follows a later tagging of a member
            h.createCube("c3")
            h.metadata("alter", "Dimension", "Org", "c3", """{"tagDefinitions":"T"}""", cube = "c3")
            h.metadata("create", "Member", "", "c3.Org", items = """[{"type":"member.v1","name":"NotT","properties":{"storageType":"dynamicCalc"},
                "expression":{"type":"aggTagExpression.v1","properties":{"tags":"!T"}}}]""", cube = "c3")
            h.ok(h.save(Triple(10, "A", "Y1"), Triple(20, "B", "Y1"), cube = "c3"))
            fun notT() = h.select("""[{"name":"Org","values":["NotT"]}]""", cube = "c3")
            assertEquals(setOf("NotT/Y1=30"), notT())
            h.metadata("create", "Tag", "Org", "c3", items = """[{"type":"tag.v1","name":"T","members":["A"]}]""", cube = "c3")
            assertEquals(setOf("NotT/Y1=20"), notT())

            // a lock rule: a row in its slice is skipped, or refused with disallowLockData, and written by a save.v3 that
            // ignores the lock; members join a rule through its name; a rule must slice the dimensions of the rules there,
            // under a new name; a locked dimension is not dropped; an altered rule locks its new slice, a dropped one nothing
            fun rule(name: String, org: String, year: String) =
                """{"type":"sliceScope.v2","name":"$name","filters":[{"name":"Org","values":["$org"]},{"name":"Year","values":["$year"]}]}"""
            fun lockStatus(org: String, year: String) = h.ok(h.command("""{"type":"function.v1","name":"getCellLockStatus",
                "parameters":{"cellKey":"{\"Org\":\"$org\",\"Year\":\"$year\"}"}}""")).json()["isLock"].asText()
            h.metadata("create", "CubeLockRule", "", "c1", items = "[${rule("l1", "A", "Y1")}]")
            h.ok(h.save(Triple(99, "A", "Y1"), Triple(4, "B", "Y1")))
            h.fails(h.command("""{"type":"save.v2","dimensions":["Org","Year"],"measures":["Amount"],"fixedDimensions":[],
                "disallowLockData":true}""", """[98,"A","Y1"]"""))
            assertEquals(setOf("A/Y1=10", "B/Y1=4", "C/Y1=5"), h.select())
            h.ok(h.command("""{"type":"save.v3","dimensions":["Org","Year"],"measures":["Amount"],"fixedDimensions":[],"ignoreDataLock":true}""",
                """{"dataValues":[[11,"A","Y1"]]}"""))
            h.metadata("create", "CubeLockRule", "", "c1.l1", items = "[${rule("l1", "A", "Y2")}]")
            assertEquals(listOf("true", "false"), listOf(lockStatus("A", "Y2"), lockStatus("B", "Y2")))
            h.fails(kind("create", "CubeLockRule", "c1", """[{"type":"sliceScope.v2","name":"l2","filters":[{"name":"Org","values":["B"]}]}]"""))
            h.fails(kind("create", "CubeLockRule", "c1", "[${rule("l1", "B", "Y1")}]"))
            assertContains(h.fails(kind("drop", "Dimension", "c1", "[]", name = "Year")), "lock")
            h.metadata("alter", "CubeLockRule", "l1", "c1", items = "[${rule("l1", "B", "*")}]")
            h.ok(h.save(Triple(8, "A", "Y2"), Triple(9, "B", "Y2")))
            assertEquals(setOf("A/Y1=11", "B/Y1=4", "C/Y1=5", "A/Y2=8"), h.select())
            h.metadata("drop", "CubeLockRule", "", "c1", items = """[{"type":"sliceScope.v2","name":"l1"}]""")
            h.ok(h.save(Triple(9, "B", "Y2")))
            assertEquals(setOf("A/Y1=11", "B/Y1=4", "C/Y1=5", "A/Y2=8", "B/Y2=9"), h.select())

            // simple members: created (not altered) on a dimension that supports them, named without '`', by simpleMember.v1
            // items; rows take them, and a save creates an unknown fixed member when the dimension creates them itself
            h.metadata("create", "Cube", "c2", cube = "c2")
            h.metadata("create", "Dimension", "Cust", "c2", """{"supportSimpleMember":"true","autoCreateSimpleMember":"true"}""", cube = "c2")
            h.metadata("create", "Dimension", "Org", "c2", cube = "c2")
            h.metadata("create", "Member", "", "c2.Org", items = TestHost.members("A"), cube = "c2")
            h.metadata("create", "Measure", "Amount", "c2", """{"dataType":"decimal"}""", cube = "c2")
            fun simple(name: String, type: String = "simpleMember.v1") = """[{"type":"$type","name":"$name"}]"""
            h.metadata("create", "SimpleMember", "", "c2.Cust", items = simple("s1"), cube = "c2")
            h.metadata("create", "SimpleMember", "s2", "c2.Cust", cube = "c2")
            h.fails(kind("create", "SimpleMember", "c2.Org", simple("s3"), cube = "c2"))
            h.fails(kind("alter", "SimpleMember", "c2.Cust", simple("s1"), cube = "c2"))
            h.fails(kind("create", "SimpleMember", "c2.Cust", simple("a`b"), cube = "c2"))
            h.fails(kind("create", "SimpleMember", "c2.Cust", simple("s3", "member.v1"), cube = "c2"))
            h.ok(h.command("""{"type":"save.v2","dimensions":["Cust","Org"],"measures":["Amount"],"fixedDimensions":[]}""", "[1,\"s1\",\"A\"]\n[2,\"s2\",\"A\"]", "c2"))
            h.ok(h.command("""{"type":"save.v3","dimensions":["Org"],"measures":["Amount"],"fixedDimensions":[{"name":"Cust","value":"s3"}]}""",
                """{"dataValues":[[3,"A"]]}""", "c2"))
            assertEquals(listOf("s1", "s2", "s3"), h.ok(h.call("getMembers", "cubeName" to "c2", "dimName" to "Cust")).json().map { it.asText() })
            val rows = h.ok(h.command("""{"type":"select.v3","dimensions":["Cust"],"measures":["Amount"],"filter":[{"name":"Cust","values":["s1","s3"]}]}""",
                cube = "c2")).rows().map { "${it["Cust"]}=${it["Amount"]}" }.toSet()
            assertEquals(setOf("s1=1", "s3=3"), rows)

            // two slow-evolving members over one factor: the one observing two of its properties reads both slow values
            h.createCube("c4")
            fun profile(p: String, v: String) = """{"propertyName":"$p","slowEvolvingSet":{"type":"dateValueSlowEvolvingSet.v1","dateModel":"none","initValue":"$v"}}"""
            fun slow(name: String, observed: String, p: String, v: String) = """{"type":"member.v1","name":"$name","properties":{"storageType":"dynamicCalc"},
                "expression":{"type":"aggFunSlowEvolvingExpression.v1","properties":{"observedPropertyNames":"$observed"},"baseExpression":
                {"type":"aggFunExpression.v1","properties":{"aggOperatorExpression":"property(currentMember, '$p') == '$v'"}}}}"""
            h.metadata("create", "Member", "", "c4.Org", items = """[{"type":"member.v1","name":"S","slowEvolvingProfiles":[${profile("stringC0", "x")},
                ${profile("stringC1", "y")}]},${slow("U1", "stringC0", "stringC0", "x")},${slow("U2", "stringC0,stringC1", "stringC1", "y")}]""", cube = "c4")
            h.ok(h.save(Triple(10, "S", "Y1"), Triple(3, "A", "Y1"), cube = "c4"))
            assertEquals(setOf("U1/Y1=10", "U2/Y1=10"), h.select("""[{"name":"Org","values":["U1","U2"]}]""", cube = "c4"))
        }
    }
}
