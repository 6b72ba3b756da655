/*
 * Compiles a tag expression tree into a roaring bitmap of member positions by depth-first
 * recursion. A tag leaf fetches its stored bitmap, AND and OR nodes aggregate their children's
 * bitmaps, and NOT flips its operand over 0 until rangeEnd. Each leaf visited folds its bitmap
 * version into a running hash, so versionHash is meaningful only after compile(). Because the hash
 * is never reset, it keeps accumulating if compile() runs again on the same instance.
 * getVersionHash repeats the same visiting order using versions alone, with no bitmaps.
 */
package kd.bos.olapServer2.metadata.extend

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.storages.CubeExtendMetadataStorage
import org.roaringbitmap.buffer.BufferFastAggregation
import org.roaringbitmap.buffer.ImmutableRoaringBitmap
import org.roaringbitmap.buffer.MutableRoaringBitmap

class TagNodeCompiler(val query: ITagNode,
                      private val rangeEnd: Long,
                      private val getRoaringBitmap: (Tag) -> CubeExtendMetadataStorage.TagImmutableRoaringBitmap) {
    private var _versionHash = 0L
    val versionHash: Long get() = _versionHash

    fun compile(): ImmutableRoaringBitmap = compileCore(query)

    private fun compileCore(tag: ITagNode): ImmutableRoaringBitmap {
        return when (tag) {
            is Tag -> {
                val roaringBitmap = getRoaringBitmap(tag)
                // Leaves are folded in visiting order, so versions 3 then 5 give (0*31+3)*31+5 =
                // 98.
                _versionHash = _versionHash * 31 + roaringBitmap.version
                roaringBitmap
            }
            is AndTagNode -> {
                // require throws IllegalArgumentException for containers with fewer than two
                // children.
                require(tag.children.size > 1)
                BufferFastAggregation.and(tag.children.map { compileCore(it) }.iterator())!!
            }
            is OrTagNode -> {
                require(tag.children.size > 1)
                BufferFastAggregation.or(tag.children.map { compileCore(it) }.iterator())!!
            }
            is NotTagNode -> {
                // The flip end is exclusive, so positions at or beyond rangeEnd stay cleared in a
                // NOT result.
                MutableRoaringBitmap.flip(compileCore(tag.item), 0L, rangeEnd)!!
            }
            else ->
                throw NotSupportedException("not support $tag")
        }
    }

    companion object {

        fun getVersionHash(tag: ITagNode, getRoaringBitmapVersion: (Tag) -> Long): Long = getVersionHashCore(tag, 0L, getRoaringBitmapVersion)

        private fun getVersionHashCore(tag: ITagNode, init: Long, getRoaringBitmapVersion: (Tag) -> Long): Long = when (tag) {
            is Tag -> {
                val version = getRoaringBitmapVersion(tag)
                init * 31 + version
            }
            is NotTagNode -> getVersionHashCore(tag.item, init, getRoaringBitmapVersion)
            is ContainerTagNode -> {
                require(tag.children.size > 1)
                var versionHash = init
                for (child in tag.children)
                    versionHash = getVersionHashCore(child, versionHash, getRoaringBitmapVersion)
                versionHash
            }
            else -> init
        }
    }
}
