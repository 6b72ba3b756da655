/*
 * Wraps a list of segment infos addressed by segment index, and reads bitmap segment entries from
 * it. fillSegmentEntry resolves one segment index and fills the caller's entry, or empties the
 * entry when getRealIndex returns a negative value. getValidSegmentEntries starts an iterator just
 * before a computed inner position, and each next() steps forward and refills one shared entry.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Closeable

class ImmutableListSegmentInfoFacade(private val list: IImmutableListSegmentInfo) : Closeable
{
    fun fillSegmentEntry(segmentIndex: Long, entry: MinSegmentInfoEntry)
    {
        val innerIndex = list.getRealIndex(segmentIndex)
        if(innerIndex >= 0){
            entry.fillFrom(segmentIndex,list.getSegmentInfo(innerIndex))
        }else{
            entry.fillToEmpty()
        }
    }

    fun getValidSegmentEntries(start:Long): MinBitmapSegmentEntryIterator
    {
        require(start>=0)
        var innerIndex = list.getRealIndex(start);
        // position one before the first entry so that next() lands on it
        if (innerIndex < 0)
            // This is plain arithmetic on a negative result: -3 becomes 1, so the first next()
            // reads inner index 2.
            innerIndex = -innerIndex - 2;
        else
            innerIndex--;
        return MinBitmapSegmentEntryIterator(innerIndex)
    }

    inner class MinBitmapSegmentEntryIterator(private var _innerIndex: Long)
    {
        /**
         * The same entry object is refilled on every next(), so callers must copy any values they
         * need after the following call.
         */
        private val _entry = MinSegmentInfoEntry()

        fun next(): Boolean
        {
            _innerIndex++
            if (_innerIndex < 0 || _innerIndex >= list.getCount())
            {
                // Out-of-range positions empty the entry so stale data from the previous segment
                // is not left visible.
                _entry.fillToEmpty()
                return false
            }
            val segmentIndex = list.getSegmentIndex(_innerIndex)
            val segmentInfo = list.getSegmentInfo(_innerIndex)
            _entry.fillFrom(segmentIndex, segmentInfo)
            return true
        }

        val entry: MinSegmentInfoEntry get() = _entry
    }

    fun getValidCount(): Long
    {
        return list.getCount()
    }

    override fun close()
    {
        (list as? Closeable)?.close()
    }
}
