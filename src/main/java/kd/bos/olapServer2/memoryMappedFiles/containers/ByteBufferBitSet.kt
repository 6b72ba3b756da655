/*
 * Keeps a bit set in an IByteBuffer as 64-bit words starting at byteOffset, and reads its size in
 * bits from the int at countOffset on every access, so wordCount follows any change to that int.
 * Beside the stored words it keeps two in-memory bounds on the words that may be nonzero, which
 * the scans use to skip words. It also keeps a sorted cache of every run of consecutive set bits.
 * set and clear update the cache before writing words, because the update reads the old bits to
 * find the runs it replaces. tryGetContinuousSetBit answers from that cache, while construction
 * and or rebuild it by scanning.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import java.util.TreeSet
import kotlin.math.max
import kotlin.math.min

import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Bit set stored in an IByteBuffer, similar to BitSet
 * @property countOffset offset of the 4-byte bit count
 */
internal class ByteBufferBitSet(private val buffer: IByteBuffer, private val byteOffset: Long, private val countOffset: Long) {

    private companion object {

        /*
         * BitSets are packed into arrays of "words."  Currently a word is
         * a long, which consists of 64 bits, requiring 6 address bits.
         */
        private const val ADDRESS_BITS_PER_WORD = 6
        private const val BITS_PER_WORD = 1 shl ADDRESS_BITS_PER_WORD

        /* Used to shift left or right for a partial word mask */
        private const val WORD_MASK = -0x1L

        /**
         * Run lengths go in the high 32 bits of a cache key and start indexes in the low 32, so
         * keys sort by length first and by start second.
         */
        private const val COUNT_SHIFT = 32

        /**
         * Given a bit index return word index containing it.
         */
        private fun wordIndex(bitIndex: Int): Int {
            return bitIndex shr ADDRESS_BITS_PER_WORD
        }

        private fun extractIndex(key: Long): Int {
            return (key and 0xffffffffL).toInt()
        }

        private fun extractCount(key: Long): Int {
            return (key ushr COUNT_SHIFT).toInt()
        }

        /**
         * For a run of 3 bits starting at bit 10 the key is (3 shl 32) or 10; the key for any
         * longer run is larger, whatever its start.
         */
        private fun combineCountAndIndex(count: Int, index: Int): Long {
            return (count.toLong() shl COUNT_SHIFT) or (index.toLong() and 0xffffffffL)
        }
    }

    /**
     * Set bits are kept inside words _startNonzeroWordIndex through _endNonzeroWordIndex, and an
     * empty set is shown by start = wordCount and end = -1. The bounds start out covering every
     * word because the stored words are not inspected.
     */
    private var _startNonzeroWordIndex = 0
    private var _endNonzeroWordIndex = wordCount - 1
    /**
     * Holds one key per maximal run of set bits. updateCache requires each run it removes to be
     * present, so the cache must match the stored words.
     */
    private val continuousSetBitCache = TreeSet<Long>()

    /**
     * Runs after the fields above are initialized, so the bounds and the cache that
     * initializeCache uses already exist.
     */
    init {
        initializeCache()
    }

    private fun getWord(index: Int): Long {
        if (DebugContext.traceEnabled) {
            require(index in 0 until wordCount) {
                "index = $index, wordCount = $wordCount"
            }
        }
        // Word index times 8 gives the byte position; the bounds check runs only when tracing is
        // enabled.
        return buffer.getLong(byteOffset + (index shl 3))
    }

    private fun setWord(index: Int, value: Long) {
        if (DebugContext.traceEnabled) {
            require(index in 0 until wordCount) {
                "index = $index, wordCount = $wordCount"
            }
        }
        buffer.putLong(byteOffset + (index shl 3), value)
    }

    val count: Int
        get() {
            return buffer.getInt(countOffset)
        }

    /**
     * Rounds the bit count up to whole words: 130 bits give 2 full words plus one partial, so 3;
     * 128 bits give exactly 2.
     */
    private val wordCount: Int
        get() {
            val currentCount = count

            return if (currentCount and (BITS_PER_WORD - 1) == 0)
                currentCount ushr ADDRESS_BITS_PER_WORD
            else
                (currentCount ushr ADDRESS_BITS_PER_WORD) + 1
        }

    fun getStartNonzeroWordIndex(): Int {
        return _startNonzeroWordIndex
    }

    fun getEndNonzeroWordIndex(): Int {
        return _endNonzeroWordIndex
    }

    fun set(bitIndex: Int) {
        require(bitIndex in 0 until count)

        // The cache is updated before the word is written because updateCache inspects the old
        // bits.
        updateCache(bitIndex, bitIndex + 1, true)
        val wordIndex = wordIndex(bitIndex)

        val value = getWord(wordIndex)
        // Long shl uses only the low 6 bits of the shift count, so bitIndex 70 sets bit 6 of word
        // 1.
        setWord(wordIndex, value or (1L shl bitIndex))

        _startNonzeroWordIndex = min(_startNonzeroWordIndex, wordIndex)
        _endNonzeroWordIndex = max(_endNonzeroWordIndex, wordIndex)
    }

    fun set(fromIndex: Int, bitCount: Int) {
        val currentCount = count
        require(bitCount > 0)
        require((fromIndex + bitCount <= currentCount)) {
            "$fromIndex + $bitCount > $currentCount"
        }
        val toIndex = fromIndex + bitCount

        updateCache(fromIndex, toIndex, true)
        val startWordIndex = wordIndex(fromIndex)
        val endWordIndex = wordIndex(toIndex - 1)
        // Both masks depend on shift counts being taken modulo 64. firstWordMask keeps bits from
        // fromIndex mod 64 upward; ushr -toIndex keeps the low toIndex mod 64 bits, or all 64 when
        // toIndex falls on a word boundary. For fromIndex 3 and bitCount 5, toIndex is 8 and the
        // combined mask is bits 3 to 7.
        val firstWordMask = WORD_MASK shl fromIndex
        val lastWordMask = WORD_MASK ushr -toIndex
        if (startWordIndex == endWordIndex) {
            // Case 1: One word
            setWord(startWordIndex, getWord(startWordIndex) or (firstWordMask and lastWordMask))
        } else {
            // Case 2: Multiple words
            // Handle first word
            setWord(startWordIndex, getWord(startWordIndex) or firstWordMask)

            // Handle intermediate words, if any
            for (i in startWordIndex + 1 until endWordIndex) {
                setWord(i, WORD_MASK)
            }

            // Handle last word
            setWord(endWordIndex, getWord(endWordIndex) or lastWordMask)
        }

        _startNonzeroWordIndex = min(_startNonzeroWordIndex, startWordIndex)
        _endNonzeroWordIndex = max(_endNonzeroWordIndex, endWordIndex)
    }

    /**
     * Uses the same masks as set. The nonzero-word bounds are left unchanged, which can only leave
     * them wider than needed.
     */
    fun clear(fromIndex: Int, bitCount: Int) {
        val currentCount = count
        require(bitCount > 0)
        require((fromIndex + bitCount <= currentCount)) {
            "$fromIndex + $bitCount > $currentCount"
        }
        val toIndex = fromIndex + bitCount

        updateCache(fromIndex, toIndex, false)
        val startWordIndex = wordIndex(fromIndex)
        val endWordIndex = wordIndex(toIndex - 1)
        val firstWordMask = WORD_MASK shl fromIndex
        val lastWordMask = WORD_MASK ushr -toIndex
        if (startWordIndex == endWordIndex) {
            // Case 1: One word
            setWord(startWordIndex, getWord(startWordIndex) and (firstWordMask and lastWordMask).inv())
        } else {
            // Case 2: Multiple words
            // Handle first word
            setWord(startWordIndex, getWord(startWordIndex) and firstWordMask.inv())

            // Handle intermediate words, if any
            for (i in startWordIndex + 1 until endWordIndex) {
                setWord(i, 0)
            }

            // Handle last word
            setWord(endWordIndex, getWord(endWordIndex) and lastWordMask.inv())
        }
    }

    /**
     * Zeroes only the words inside the bounds, since words outside them are already zero, then
     * marks the set empty.
     */
    fun clear() {
        var i = _endNonzeroWordIndex
        while (i >= _startNonzeroWordIndex) {
            setWord(i--, 0)
        }
        _startNonzeroWordIndex = wordCount
        _endNonzeroWordIndex = -1
        continuousSetBitCache.clear()
    }

    fun nextSetBit(fromIndex: Int): Int {
        require(fromIndex >= 0) { "nextFreePage($fromIndex)" }
        var fi = fromIndex
        var u = wordIndex(fromIndex)
        // When fromIndex lies before the first possibly nonzero word, the scan starts at that word
        // with no bits masked off.
        if (u < _startNonzeroWordIndex) {
            u = _startNonzeroWordIndex
            fi = 0
        }
        val endIndex = _endNonzeroWordIndex
        if (u > endIndex) {
            return -1
        }

        var word = getWord(u) and (WORD_MASK shl fi)

        while (word == 0L) {
            if (++u > endIndex) {
                // Finding nothing shows every word after wordIndex(fromIndex) is zero, so the end
                // bound drops to at most the word after it.
                _endNonzeroWordIndex = min(_endNonzeroWordIndex, wordIndex(fromIndex) + 1)
                return -1
            }
            word = getWord(u)
        }

        // For example, if bit 5 is the lowest set bit of word 2, this returns 2 * 64 + 5 = 133.
        return u * BITS_PER_WORD + java.lang.Long.numberOfTrailingZeros(word)
    }

    /**
     * Returns the index of the first bit that is set to `false`
     * that occurs on or after the specified starting index.
     * Bits past the last nonzero word are treated as clear.
     *
     * @param  fromIndex the index to start checking from (inclusive)
     * @return the index of the next clear bit
     * @throws IllegalArgumentException if the specified index is negative
     */
    fun nextClearBit(fromIndex: Int): Int {
        require(fromIndex >= 0) { "nextFreePage($fromIndex)" }

        var u = wordIndex(fromIndex)
        val wordsInUse = _endNonzeroWordIndex + 1
        // Words past the end bound are zero, so fromIndex itself is clear.
        if (u >= wordsInUse) {
            return fromIndex
        }

        var word = getWord(u).inv() and (WORD_MASK shl fromIndex)

        while (true) {
            if (word != 0L) {
                return u * BITS_PER_WORD + java.lang.Long.numberOfTrailingZeros(word)
            }
            if (++u == wordsInUse) {
                // Every word up to the end bound is full, so the answer is the first bit after it,
                // such as 128 when the end bound is word 1; this can be at or past count.
                return wordsInUse * BITS_PER_WORD
            }
            word = getWord(u).inv()
        }
    }

    /**
     * Returns the index of the nearest bit that is set to `false`
     * that occurs on or before the specified starting index.
     * Bits before the first nonzero word are treated as clear.
     *
     * @param  fromIndex the index to start checking from (inclusive)
     * @return the index of the previous clear bit
     * @throws IllegalArgumentException if the specified index is negative
     */
    fun prevClearBit(fromIndex: Int): Int {
        require(fromIndex >= 0) { "prevFreePage($fromIndex)" }

        var u = wordIndex(fromIndex)

        if (u < _startNonzeroWordIndex) {
            return fromIndex
        }

        // The ushr count is taken modulo 64, so the mask keeps bits 0 through fromIndex mod 64.
        // For fromIndex 70, 64 - 70 - 1 = -7, which acts as 57 and leaves the low 7 bits, where
        // bit 6 of word 1 is bit 70.
        var word = getWord(u).inv() and (WORD_MASK ushr (BITS_PER_WORD - fromIndex - 1))
        while (true) {
            if (word != 0L) {
                // Gives the highest clear bit in word u, since leading zeros count down from bit
                // 63.
                return (u + 1) * BITS_PER_WORD - 1 - java.lang.Long.numberOfLeadingZeros(word)
            }
            if (--u < _startNonzeroWordIndex) {
                // With no clear bit down to the start bound, this returns the bit just before that
                // bound. That is -1 when the bound is word 0, so updateCache's + 1 yields 0.
                return _startNonzeroWordIndex * BITS_PER_WORD - 1
            }
            word = getWord(u).inv()
        }
    }

    /**
     * Tightens the bounds first: if no bit is set they become empty, otherwise the start bound
     * rises to the first set bit's word. The ceiling of (freePageCount, 0) is then the shortest
     * run of at least freePageCount bits, the lowest start winning ties. Its start is returned and
     * no bits change: with runs of 2 at 10, 5 at 40 and 8 at 0, a request for 3 returns 40.
     */
    fun tryGetContinuousSetBit(freePageCount: Int): Int {
        val start = nextSetBit(0)
        if (start < 0) {
            if (_endNonzeroWordIndex != -1) {
                _startNonzeroWordIndex = wordCount
                _endNonzeroWordIndex = -1
            }
            return -1
        }
        if (wordIndex(start) > _startNonzeroWordIndex) {
            _startNonzeroWordIndex = wordIndex(start)
        }

        val keyResult = continuousSetBitCache.ceiling(combineCountAndIndex(freePageCount, 0))

        return keyResult?.let {
            require(extractCount(it) >= freePageCount)
            extractIndex(it)
        } ?: -1
    }

    /**
     * ensure capacity is enough
     */
    fun or(other: ByteBufferBitSet) {
        // equals is not overridden, so this is an identity check; ORing a set with itself changes
        // nothing.
        if (this == other) {
            return
        }

        // Copies only the other set's possibly nonzero words, capped at its word count, so this
        // set must already have that many words. Zero words are skipped, and the bounds widen to
        // cover both sets.
        val wordsInUse = min(other.wordCount, other._endNonzeroWordIndex + 1)

        for (i in other._startNonzeroWordIndex until wordsInUse) {
            val otherWord = other.getWord(i)
            if (otherWord != 0L) {
                setWord(i, getWord(i) or otherWord)
            }
        }

        _startNonzeroWordIndex = min(_startNonzeroWordIndex, other._startNonzeroWordIndex)
        _endNonzeroWordIndex = max(_endNonzeroWordIndex, other._endNonzeroWordIndex)

        // An OR over whole words can join runs, so the cache is rebuilt rather than patched.
        initializeCache()
    }

    override fun toString(): String {
        return "Count=$count($_startNonzeroWordIndex,$_endNonzeroWordIndex)"
    }

    /**
     * Walks the runs from left to right: each run starts at the next set bit and ends at the next
     * clear bit after it, and scanning resumes at that clear bit.
     */
    private fun initializeCache() {
        continuousSetBitCache.clear()
        val currentCount = count
        var pos = 0
        while (pos < currentCount) {
            val start = nextSetBit(pos)
            if (start < 0) {
                break
            }
            val end = nextClearBit(start)

            val length = end - start
            continuousSetBitCache.add(combineCountAndIndex(length, start))
            pos = end
        }
    }

    /**
     * Must be called before the bits in [fromIndex, toIndex) change. startPos and endPos widen
     * that range to take in the set runs touching it on either side, and every cached run inside
     * the widened range is removed. Setting then adds one run over the whole widened range;
     * clearing keeps the pieces left of fromIndex and right of toIndex. Example: with runs 2..4
     * and 8..9, set(5, 3) gets startPos 2 and endPos 10, removes (3 at 2) and (2 at 8), and adds
     * (8 at 2).
     */
    private fun updateCache(fromIndex: Int, toIndex: Int, value: Boolean) {
        require(fromIndex >= 0 && toIndex >= 0)

        val startPos = if (fromIndex == 0) 0 else prevClearBit(fromIndex - 1) + 1
        val endPos = nextClearBit(toIndex)

        var pos = startPos
        while (pos < endPos) {
            val start = nextSetBit(pos)

            if (start < 0 || start >= endPos) {
                break
            }
            val end = nextClearBit(start)

            val length = end - start
            val k = combineCountAndIndex(length, start)
            val remove = continuousSetBitCache.remove(k)
            // A key that is missing here shows the cache and the words disagree, and require then
            // throws IllegalArgumentException.
            require(remove)
            pos = end
        }

        if (value) {
            addToCache(endPos - startPos, startPos)
        } else {
            addToCache(fromIndex - startPos, startPos)
            addToCache(endPos - toIndex, toIndex)
        }
    }

    private fun addToCache(length: Int, start: Int) {
        // Zero-length pieces, such as when the cleared bits reach the edge of a run, are not
        // stored.
        if (length > 0) {
            continuousSetBitCache.add(combineCountAndIndex(length, start))
        }
    }

}
