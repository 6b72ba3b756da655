/*
 * Measures runs of empty and non-empty slots in a bitmap split into 256-slot segments, using only
 * each segment's recorded frontEmptyCount and validCount. A slot counts as non-empty when it lies
 * in [frontEmptyCount, frontEmptyCount + validCount) of its segment. The run methods walk the
 * entries returned by getValidSegmentEntries. isEmptyValue reuses one scratch entry on every call,
 * so a single instance is not meant for concurrent callers.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.collections.IIndexScanner

internal class MinIndexScanner(private val _indexes: ImmutableListSegmentInfoFacade) : IIndexScanner {

    private val _tempSegmentEntry = MinSegmentInfoEntry()

    override fun isEmptyValue(index: Long): Boolean {
        val segmentIndex = index / segmentLength
        val entry = _tempSegmentEntry
        _indexes.fillSegmentEntry(segmentIndex, entry)
        val real = index % segmentLength - entry.frontEmptyCount
        return real < 0 || real >= entry.validCount
    }

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        val segmentIndex = index / segmentLength
        val mod = index % segmentLength
        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)

        var emptyCount = 0L

        if (validEntries.next()) {
            val e = validEntries.entry
            if (e.segmentIndex == segmentIndex) {
                var len: Long
                // The index is in the same segment as the entry: a positive gap means it sits in
                // the leading empty part, e.g. frontEmptyCount 10 at mod 3 leaves 7 empty slots.
                len = e.frontEmptyCount - mod
                if (len > 0)
                    return len
                if (len + e.validCount > 0)
                    return 0L

                // The index is past the valid range, so the empty run is the rest of this segment
                // plus every whole segment up to the next entry plus that entry's leading gap.
                emptyCount = segmentLength - mod
                if (validEntries.next()) {
                    val endSegmentIndex = validEntries.entry.segmentIndex
                    require(endSegmentIndex > segmentIndex)
                    emptyCount += segmentLength * (endSegmentIndex - segmentIndex - 1)
                    emptyCount += validEntries.entry.frontEmptyCount
                    return emptyCount
                } else {
                    // With no later entry the sum works out to exactly maxEmptyCount, e.g. index
                    // 300 and max 1000 give 212 + ((1300 / 256 - 2) * 256 + 20) = 1000.
                    return emptyCount + getToLastEmptyCount(segmentIndex + 1, index + maxEmptyCount)
                }
            } else {
                // The first entry lies in a later segment, e.g. index 10 with an entry in segment
                // 3 whose frontEmptyCount is 5 gives 246 + 512 + 5 = 763.
                emptyCount = segmentLength - mod
                val endSegmentIndex = e.segmentIndex
                emptyCount += segmentLength * (endSegmentIndex - segmentIndex - 1)
                return emptyCount + e.frontEmptyCount
            }
        } else {
            emptyCount = segmentLength - mod
            return emptyCount + getToLastEmptyCount(segmentIndex + 1, index + maxEmptyCount)
        }
    }

    private fun getToLastEmptyCount(startSegmentIndex: Long, count: Long): Long {
        return (count / segmentLength - startSegmentIndex) * segmentLength + count % segmentLength
    }


    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        val segmentIndex = index / segmentLength
        var mod1 = index % segmentLength
        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)

        var validCount = 0L
        var pre = segmentIndex - 1
        while (validEntries.next()) {
            if (validEntries.entry.segmentIndex != pre + 1)
                break

            val e = validEntries.entry
            val vf = e.validCount + e.frontEmptyCount
            // Later segments are entered at mod1 = 0, so they only extend the run when their
            // frontEmptyCount is 0.
            if (mod1 >= e.frontEmptyCount && mod1 < vf) {
                val curValidCount = vf - mod1
                validCount += curValidCount

                if (vf < segmentLength)
                    return validCount

                // The result is capped here, e.g. 6 slots counted from index 250 with
                // minValidCount 4 returns 4.
                if (validCount >= minValidCount)
                    return minValidCount

                pre = e.segmentIndex
                mod1 = 0;
                continue
            }

            return validCount
        }

        return validCount
    }

    companion object {
        const val segmentLength: Int = 256
    }
}
