/*
 * Keeps page bookkeeping for a paged file inside a head buffer: a page count, a list holding up to
 * 255 pages awaiting release, a bitset for further pending pages, and a bitset in which a set bit
 * marks a free page. A freed page goes through two steps. toBeReleased records it as pending, and
 * a later release moves every pending page into the free bitset, so a page is never reused before
 * that call. Lookups read the free bitset under the read lock, and changes take the write lock.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class FixedMetadata(headBuffer: IByteBuffer, headItems: FixedHeadFieldCollection) : AbstractMetadata<FixedMetadata.FixedHeadFieldCollection>(headBuffer, headItems)
{
    companion object{
        private const val pageByteSize = 1024 *16
        private const val pageByteSize1KB = 1024

        val defaultFixedSequenceHeadItems = FixedHeadFieldCollection(HeadFieldCollectionBuilder.build("Examplesoft Shrek OLAP Fixed Segment Sequence"), pageByteSize)
        //每 1KB 可寻址空间需要至少 1bit
        val minSegmentInfoHeadItems = FixedHeadFieldCollection(HeadFieldCollectionBuilder.build("Examplesoft Shrek MinBitmap Segment Info"), pageByteSize1KB)
    }

    open class FixedHeadFieldCollection(builder: HeadFieldCollectionBuilder, pageByteSize: Int):AbstractHeadFieldCollection(builder)
    {
        val pageByteSize = pageByteSize
        val countField = builder.addInt()
        val toBeReleasedListField = builder.add(1021L)
        /**
         * The getter runs on each access, so it can name releasedBitSetField even though that
         * field is initialised below; that field is the last one added to the builder.
         */
        override val lastField: FileHeadField get() = releasedBitSetField

        // 每页 1bit，按 8 字节对齐
        private val maxBitSetByteSize = (DefaultResizeStrategy.fileMaxSize / this.pageByteSize /8+1+7)/8*8

        /**
         * Both bitsets get maxBitSetByteSize bytes: one bit per page up to
         * DefaultResizeStrategy.fileMaxSize, plus one spare byte, rounded up to a multiple of
         * eight; a 1 GiB limit with 16 KiB pages gives 8192 + 1, rounded to 8200.
         */
        val toBeReleasedBitSetField = builder.add(maxBitSetByteSize)
        val releasedBitSetField = builder.add(maxBitSetByteSize)
    }

    val headSize:Long = headBuffer.capacity
    /**
    单个的 Page Size
     */
    val pageByteSize:Long = headItems.pageByteSize.toLong()

    private val _lock = ReentrantReadWriteLock()
    private val _toBeReleasedList = ByteBufferList(headBuffer, headItems.toBeReleasedListField.offset)
    private val _toBeReleasedBitSet = ByteBufferBitSet(headBuffer, headItems.toBeReleasedBitSetField.offset, headItems.countField.offset)

    private val _releasedBitSet = ByteBufferBitSet(headBuffer, headItems.releasedBitSetField.offset,headItems.countField.offset)

    //已使用的段数量
    var count:Int
    get() = headBuffer.getInt( headItems.countField.offset)
    set(value){  headBuffer.putInt( headItems.countField.offset, value) }

    private fun setFreePage(pageIndex:Int)
    {
        _releasedBitSet.set(pageIndex)
    }

    fun setUsingPage(fromIndex:Int, pageCount:Int)
    {
        _lock.write{
            _releasedBitSet.clear(fromIndex, pageCount)
        }
    }

    private fun setToBeReleasedPage(fromIndex:Int, pageCount:Int)
    {
        _toBeReleasedBitSet.set(fromIndex, pageCount)
    }

    /**
     * nextClearBit finds the first in-use page at or after fromIndex, so the difference is the run
     * of free pages; with pages 4 to 6 free and page 7 in use, fromIndex 4 gives 3, which is
     * enough for a pageCount up to 3.
     */
    fun isFreePage(fromIndex:Int, pageCount:Int):Boolean
    {
        _lock.read{
            val nextUsingIndex = _releasedBitSet.nextClearBit(fromIndex)
            return (nextUsingIndex - fromIndex) >= pageCount
        }
    }

    fun tryGetContinuousFreePage(freePageCount:Int):Int
    {
        _lock.read{
            return _releasedBitSet.tryGetContinuousSetBit(freePageCount)
        }
    }

    fun tryGetAFreePage() : Int
    {
        _lock.read{
            // Returns the lowest free page; the container treats a negative result as no free
            // page.
            return _releasedBitSet.nextSetBit(0)
        }
    }

    fun toBeReleased(fromIndex:Int, pageCount:Int)
    {
        _lock.write{
            val listCount = _toBeReleasedList.count
            // With 250 listed and pageCount 10, pages fromIndex to fromIndex+4 fill the list to
            // 255, and the other 5 go into the pending bitset starting at fromIndex+5.
            if (listCount < 255) {
                if ( listCount + pageCount <= 255)
                {
                    repeat(pageCount){
                        _toBeReleasedList.add(fromIndex + it)
                    }
                } else {
                    val addToArrayCount = 255 - listCount
                    repeat(addToArrayCount) {
                        _toBeReleasedList.add(fromIndex + it)
                    }
                    setToBeReleasedPage(fromIndex + addToArrayCount, pageCount - addToArrayCount)
                }
            } else {
                setToBeReleasedPage(fromIndex, pageCount)
            }
        }
    }

    fun release()
    {
        // The unlocked check skips the write lock when nothing is pending; the count is read again
        // under the lock.
        val listCount = _toBeReleasedList.count
        if (listCount == 0) {
            return
        }
        _lock.write{
            val lockedCount = _toBeReleasedList.count
            repeat(lockedCount) {
                setFreePage(_toBeReleasedList[it])
            }
            _toBeReleasedList.clear()
            //这个时候 listBitSet 的容器已经满了，改用这个容器
            if (lockedCount ==  255) {
                _releasedBitSet.or(_toBeReleasedBitSet)
                _toBeReleasedBitSet.clear()
            }
        }
    }
}
