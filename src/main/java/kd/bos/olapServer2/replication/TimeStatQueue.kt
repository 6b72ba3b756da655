/*
 * Times one page at a time: setBegin opens a measurement only when none is open (currentPage is
 * -1), and setEnd closes it only for that same page. It then copies the page and its elapsed time
 * into sampledRecord, which getTimeStat returns and each later finished page overwrites.
 */
package kd.bos.olapServer2.replication

class TimeStatQueue {
    private class TimeStatRecord(
            var currentPage:Long,
            var startTime:Long,
            var endTime:Long
    ) {

        /**
         * System.nanoTime values divided by 1,000,000 give whole milliseconds, so 2,500,000 ns
         * becomes 2.
         */
        val differenceTime : Long
            get() {return (endTime - startTime)/1000000
            }

        fun reset(){
            currentPage = -1L
            startTime = 0L
            endTime = 0L
        }
    }

    private val currentRecord = TimeStatRecord(-1L,0L,0L)
    private val sampledRecord = TimeDifferenceStatRecord(-1L,0L)

    fun setBegin(page:Long){
        if(currentRecord.currentPage == -1L){
            currentRecord.currentPage = page
            currentRecord.startTime = System.nanoTime()
        }
    }

    fun setEnd(page:Long){
        if(currentRecord.currentPage == page) {
            currentRecord.endTime = System.nanoTime()
            sampledRecord.currentPage = currentRecord.currentPage
            sampledRecord.diffTime = currentRecord.differenceTime
            currentRecord.reset()
        }
    }

    fun getTimeStat() :TimeDifferenceStatRecord{
        return sampledRecord
    }
}
