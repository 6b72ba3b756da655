/*
 * Holds a short list of packed mapping-row values as a window, an offset and a size, over a long
 * array. That array is either borrowed from a caller or owned as a reusable local cache. The reset
 * variants load a single row or adopt an external array. removeAt, update and
 * autoInsertStoredMember copy a borrowed window into the cache before writing, so a caller's array
 * is not written by them. removeAt marks holes with REMOVED_FLAG, and buildResult compacts them by
 * moving trailing entries into the holes, so the order is not kept.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.tools.Res

internal class LocalSafeArray  {
    private var
            /**
             * Starts as a different instance from _localCache, so a new object reports
             * itemsIsFrozen as true.
             */
            _items = emptyLongArray
    private var _offset: Int = 0
    private var
            _size: Int = 0
    val size: Int
        get() = this._size

    private var
            /**
             * Owned buffer that is reused across resets; writes only ever go here.
             */
            _localCache = emptyCacheArray
    val itemsIsFrozen: Boolean
        get() = this._items !== this._localCache

    fun reset(row: Long) {
        // Reuses the cache by overwriting slot 0 when it has room, and allocates a one-element
        // array only while the cache is still empty.
        this._localCache = if (this._localCache.size == 0) longArrayOf(
                row
        ) else this._localCache.also {
            it[0] = row
        }
        this._items = this._localCache
        this._offset = 0
        this._size = 1
    }

    fun reset(newArray: LongArray) {
        // Adopts the caller's array without copying; it stays borrowed until a write clones it.
        this._items = newArray
        this._offset = 0
        this._size = newArray.size
    }

    fun reset(
            newArray: LongArray,
            offset: Int,
            size: Int
    ) {
        // These precondition checks run only when tracing is enabled; otherwise bad bounds pass
        // through unchecked.
        if (DebugContext.traceEnabled) {
            require(
                    offset >= 0 && size >= 0
            ) { "offset = $offset , size = $size" }
        }

        if (DebugContext.traceEnabled) {
            require(
                    0 <= size && size <= newArray.size - offset
            ) { "size($size) in 0 until ${newArray.size}" }
        }

        this._items = newArray
        this._offset = offset
        this._size = size
    }

    fun buildResult() {
        // Discards the returned array; only the compaction of _items and _size matters here.
        this.clearUp()
    }

    private fun clearUp(): LongArray {
        // Compacts only an owned cache; a borrowed window holds no REMOVED_FLAG holes written by
        // this class. Example: [5,0,7,9] with size 4 becomes [5,9,7] with size 3.
        if (this._items === this._localCache && this._size > 0) {
            if (DebugContext.traceEnabled) {
                require(
                        this._offset == 0
                ) { "offset(${this._offset}) == 0" }
            }

            val count = this._size
            var i = 0
            while (i < count && i < this._size) {
                if (this._items[i] != REMOVED_FLAG) {
                    //找到第一个置0的元素
                    ++i
                } else {
                    val lastItemIndex = resetLastIndex(
                            i,
                            this._size
                    )
                    // Every slot from the hole to the end was removed, and _size has already
                    // dropped to the hole's index.
                    if (lastItemIndex == -1) {
                        break
                    }

                    // Fills the hole with the last live item; that item's old slot is already cut
                    // off by the decrement in resetLastIndex.
                    this._items[i] = this._items[lastItemIndex]
                    ++i
                }
            }
        }

        return this._items
    }

    private fun resetLastIndex(
            startIndex: Int,
            endIndex: Int
    ): Int {
        var lastItemIndex = -1

        // Shrinks _size for each slot it scans, including the live one it returns, so the caller
        // can move that item out. Example: [5,0,0] with size 3, scanning from slot 2, ends with
        // size 1 and returns -1.
        for (k in endIndex - 1 downTo startIndex) { //找到key非0的最后一个元素
            --this._size
            if (this._items[k] != REMOVED_FLAG) { //第一个非0元素
                lastItemIndex = k
                break
            }
        }

        return lastItemIndex
    }

    fun removeAt(index: Int) {
        require(index >= 0 && index < this._size)

        val lastIndex = this._size - 1
        val items: LongArray
        if (index == lastIndex) {
            items = this._items
            --this._size
        } else if (index < lastIndex) {
            items = if (this._items !== this._localCache)
                this.cloneItems()
            else
                this._localCache

            // Marks a hole instead of shifting entries; buildResult later compacts the holes.
            items[index] = REMOVED_FLAG
        } else {
            items = this._items
        }
    }

    private fun cloneItems(): LongArray {
        // Copies the live range offset until offset + size to the front of the cache and grows the
        // cache when it is too small. Example: offset 4 and size 3 with a cache of 2 gives a new
        // 3-slot cache.
        if (this._localCache.size < this._size) {
            this._localCache = this._items.copyOfRange(
                    this._offset,
                    this._offset + this._size
            )
        } else {
            this._items.copyInto(
                    this._localCache,
                    0,
                    this._offset,
                    this._offset + this._size
            )
        }

        this._items = this._localCache
        this._offset = 0
        return this._localCache
    }

    fun update(index: Int, row: MemberAggDependencyMappingRow) {
        val items = if (this._items === this._localCache) this._localCache else this.cloneItems()
        // Growing to index + 1 fills the new slots with REMOVED_FLAG, and _size is left unchanged.
        // Example: a cache of 2 and index 4 gives 5 slots, with slots 2 to 4 marked before slot 4
        // is written.
        if (index >= items.size) { //需要更大的缓冲区
            this._localCache = items.copyOf(index + 1).also {
                for (i in this._localCache.size until it.size) {
                    it[i] = REMOVED_FLAG
                }
            }
            this._items = this._localCache
        }

        this._localCache[index] = row.value
    }

    fun autoInsertStoredMember(storedMember: Int) {
        val storedRow = MemberAggDependencyMappingRow.createStored(
                storedMember
        )

        // An empty list becomes the single stored row.
        if (this._size == 0) {
            this.reset(
                    storedRow.value
            )
        } else {
            val row = this.get(
                    0
            )
            // Adds the stored row only when slot 0 is not already that member, which keeps it
            // first and unduplicated.
            if (row.member != storedMember) {
                var items = if (this._items === this._localCache) this._localCache else this.cloneItems()
                // With no spare slot, a new array of size + 1 receives the items shifted right by
                // one.
                if (this._size >= items.size) {
                    items = LongArray(
                            this._size + 1
                    )
                    this._items.copyInto(
                            items,
                            1,
                            0,
                            this._size
                    )
                    this._localCache = items
                } else {
                    // With spare room, the items shift right in place; copyInto handles the
                    // overlapping ranges.
                    items.copyInto(
                            items,
                            1,
                            0,
                            this._size
                    )
                }

                this._items = this._localCache
                items[0] = storedRow.value
                ++this._size
                if (DebugContext.traceEnabled) {
                    require(
                            this._size <= 1 || items[0] != items[1]
                    )
                }

                if (DebugContext.traceEnabled) {
                    require(
                            this._offset + this._size <= items.size
                    )
                }
            }
        }
    }

    operator fun get(i: Int): MemberAggDependencyMappingRow {
        if (DebugContext.traceEnabled) {
            require(
                    i >= 0 && i < this._size
            ) { Res.format(Res.commonException_2, i, this._size) }
        }
        // Reads relative to _offset, so a borrowed window is read in place.
        return MemberAggDependencyMappingRow(
                this._items[this._offset + i]
        )
    }

    /**
     * Keeps both arrays, so the cache is reused by later resets.
     */
    fun clear() { this._size = 0 }

    companion object {
        val emptyLongArray: LongArray = longArrayOf()
        private val emptyCacheArray: LongArray = longArrayOf()

        const val
        /**
         * Slot value that clearUp treats as a hole.
         */
        REMOVED_FLAG = 0L
        fun create(): LocalSafeArray = LocalSafeArray()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        for (i in 0 until this._size) {
            if (i > 0) {
                sb.append(", ")
            }

            sb.append(this.get(
                    i
            ))
        }

        return sb.toString()
    }

    /**
     * Like toString, but prints each entry's debug string with its member name resolved through
     * dim.
     */
    fun toString(dim: Dimension): String {
        val sb = StringBuilder()
        for (i in 0 until this._size) {
            if (i > 0) {
                sb.append(", ")
            }

            val item = this.get(
                    i
            )
            sb.append(item.getDebugString(
                    item.getMemberName(dim)
            ))
        }

        return sb.toString()
    }
}
