/*
 * Combines index scanners so that a row is empty if any scanner reports it empty, and a valid run
 * is capped by the shortest valid run among them.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner

internal class AndIndexScanner(private val scanners : Array<IIndexScanner>) : IIndexScanner {
   init {
      require(scanners.isNotEmpty())
   }
   override fun isEmptyValue(index: Long): Boolean =
      scanners.any { it.isEmptyValue(index) }

   /**
    * Cycles through the scanners, jumping over each one's empty run; after a jump only the other
    * scanners need rechecking. For example, with two scanners at index 10: A skips 3, B at 13
    * skips 2, A at 15 gives 0, so 5 is returned. Reaching maxEmptyCount stops early.
    */
   override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
      var curIndexVal = index
      var remainingEmptyMax = maxEmptyCount
      val colCount = scanners.size
      var remainingColCount = colCount
      var getNextColIndex = 0
      while (remainingColCount > 0) {
         val curCol = scanners[getNextColIndex]
         val nextEmptyIndex = curCol.getNextEmptyCount(curIndexVal, remainingEmptyMax)
         if (nextEmptyIndex > 0)
         {
            curIndexVal += nextEmptyIndex
            remainingEmptyMax -= nextEmptyIndex
            if (remainingEmptyMax <= 0)
               break
            remainingColCount = colCount - 1
         }
         else
         {
            remainingColCount --
         }
         getNextColIndex ++
         if (getNextColIndex == colCount) getNextColIndex = 0
      }
      return curIndexVal - index
   }

   override fun getNextValidCount(index: Long, minValidCount: Long): Long {
      var realMinValidCount = minValidCount
      scanners.forEach {col ->
         val nextValidCount = col.getNextValidCount(index, realMinValidCount)
         // A scanner with no valid row at index makes the whole result 0.
         if (nextValidCount == 0L) return 0L
         if (nextValidCount < realMinValidCount) realMinValidCount = nextValidCount
      }
      return realMinValidCount
   }
}
