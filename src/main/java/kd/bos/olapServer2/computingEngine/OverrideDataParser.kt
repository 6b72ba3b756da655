/*
 * Turns member text used in expressions into override data for the main cube or for a linked cube,
 * and caches each result by its text so that repeated references share one instance. Every entry
 * point splits the text into trimmed, non-empty items. create or createOtherCube then fills an
 * array holding -1 per dimension, and parseItem writes member positions into it. For the main
 * cube, an item that is not a member may name a measure instead; for a linked cube, every item
 * must be a member.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

/**
 * 把表达式中的维度成员文本解析为覆盖数据，相同的文本返回同一个实例。
 *
 * 文本由分号分隔的若干项组成，例如 Material:001;Contract:c1001。每一项可以是：
 * "维度:成员" 或 "维度.成员"；只有成员名时取主维度上的成员；都不是时取同名的度量（覆盖度量）。
 */
internal class OverrideDataParser(private val ctx: LambdaExpressionParserContext) {
    private val cache = HashMap<String, OverrideData>()
    private val otherCubeCache = HashMap<String, OverrideOtherCubeData>()

    fun getOrCreateOverrideData(dimAndMembers: String): OverrideData {
        return cache.getOrPut(dimAndMembers) {
            create(ctx.cube, splitItems(dimAndMembers), dimAndMembers)
        }
    }

    fun getOrCreateMoreOverrideData(dimAndMembers: Array<String>): OverrideData {
        val key = dimAndMembers.joinToString(";")
        // The leading NUL keeps joined-array keys apart from single-string keys, so ["A:1", "B:2"]
        // and "A:1;B:2" get separate cache entries.
        return cache.getOrPut("\u0000$key") {
            create(ctx.cube, dimAndMembers.map { it.trim() }.filter { it.isNotEmpty() }, key)
        }
    }

    fun getOrCreateOtherCubeOverrideData(cubeName: String, dimAndMembers: String, measureIndex: Int): OverrideOtherCubeData {
        // Cube name, measure index and text are joined with NUL so that the same text under
        // another cube or measure gets its own entry; the array variant adds one more NUL.
        return otherCubeCache.getOrPut("$cubeName\u0000$measureIndex\u0000$dimAndMembers") {
            createOtherCube(cubeName, splitItems(dimAndMembers), dimAndMembers, measureIndex)
        }
    }

    fun getOrCreateMoreOtherCubeOverrideData(cubeName: String, dimAndMembers: Array<String>, measureIndex: Int): OverrideOtherCubeData {
        val key = dimAndMembers.joinToString(";")
        return otherCubeCache.getOrPut("$cubeName\u0000$measureIndex\u0000\u0000$key") {
            createOtherCube(cubeName, dimAndMembers.map { it.trim() }.filter { it.isNotEmpty() }, key, measureIndex)
        }
    }

    private fun splitItems(text: String): List<String> {
        return text.split(';').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun create(cube: Cube, items: List<String>, text: String): OverrideData {
        val dimensions = cube.dimensions
        val overrideArray = IntArray(dimensions.count) { -1 }
        var overrideMeasure = -1
        for (item in items) {
            if (!parseItem(dimensions, item, text, overrideArray)) {
                val measure = cube.measures.tryGet(item) ?: throw Res.getRuntimeException(Res.overrideDataException_1, text, item)
                // The same measure may repeat, but a second, different measure is an error.
                if (overrideMeasure >= 0 && overrideMeasure != measure.position) {
                    throw Res.getRuntimeException(Res.overrideDataException_2, text, item)
                }
                overrideMeasure = measure.position
            }
        }

        val overrideCount = overrideArray.count { it != -1 }
        // Exactly one overridden dimension with no measure takes the single form, e.g.
        // "Material:001". "Material:001;Contract:c1001", a member plus a measure, or text with no
        // items at all each produce multi data.
        if (overrideCount == 1 && overrideMeasure < 0) {
            val index = overrideArray.indexOfFirst { it != -1 }
            return OverrideSingleData(dimensions, index, overrideArray[index])
        }
        return OverrideMultiData(dimensions, overrideArray, overrideCount, overrideMeasure)
    }

    private fun createOtherCube(cubeName: String, items: List<String>, text: String, measureIndex: Int): OverrideOtherCubeData {
        val cubeWorkspace = ctx.linkedCubes.getCubeWorkspace(cubeName)
        val cube = cubeWorkspace.metadata
        val dimensions = cube.dimensions
        val overrideArray = IntArray(dimensions.count) { -1 }
        for (item in items) {
            if (!parseItem(dimensions, item, text, overrideArray)) {
                // Measure names are not accepted here; the measure comes from measureIndex
                // instead.
                throw Res.getRuntimeException(Res.overrideDataException_1, text, item)
            }
        }
        val overrideCount = overrideArray.count { it != -1 }
        return OverrideOtherCubeData(dimensions, overrideArray, overrideCount, measureIndex, cubeWorkspace.cubeId, cube.name, measureIndex)
    }

    /**
     * 把一项解析到覆盖数组中；不是维度成员时返回 false。同一维度被覆盖为不同成员时抛出异常。
     */
    private fun parseItem(dimensions: DimensionCollection, item: String, text: String, overrideArray: IntArray): Boolean {
        var dimensionPosition = -1
        var memberPosition = -1

        for (separator in charArrayOf(':', '.')) {
            val i = item.indexOf(separator)
            // i > 0 requires a non-empty prefix. If the prefix is not a dimension, the next
            // separator is tried, so "X.Y:Z" with no dimension named "X.Y" is retried at '.' with
            // prefix "X".
            if (i > 0) {
                val dimension = dimensions.tryGet(item.substring(0, i).trim()) ?: continue
                val memberName = item.substring(i + 1).trim()
                memberPosition = dimension.members.tryGetFixedNumber(memberName)
                if (memberPosition < 0) {
                    // A known dimension with an unknown member fails at once instead of falling
                    // back to the main dimension.
                    throw Res.getRuntimeException(Res.metadataCollectionException_4, dimension.name, memberName)
                }
                dimensionPosition = dimension.position
                break
            }
        }

        if (dimensionPosition < 0) {
            // Without a separator match, the whole item is looked up as a member of the main
            // dimension, which is found by name among these dimensions; returning false lets the
            // caller try a measure.
            val mainDimension = ctx.mainDimension?.let { dimensions.tryGet(it.name) } ?: return false
            memberPosition = mainDimension.members.tryGetFixedNumber(item)
            if (memberPosition < 0) return false
            dimensionPosition = mainDimension.position
        }

        val old = overrideArray[dimensionPosition]
        // Repeating the same member is allowed, so "Material:001;Material:001" passes, but adding
        // "Material:002" throws.
        if (old != -1 && old != memberPosition) {
            throw Res.getRuntimeException(Res.overrideDataException_2, text, item)
        }
        overrideArray[dimensionPosition] = memberPosition
        return true
    }
}
