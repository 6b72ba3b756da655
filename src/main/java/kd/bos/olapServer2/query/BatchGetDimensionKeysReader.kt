/*
 * Reads dimension keys row by row from several batch-loaded integer lists into one key array,
 * which a reused SimpleRowKey shares. When the row leaves the cached window, each list loads a
 * batch starting at that row, and every list must report the same last position. Values are then
 * copied from each list's cache into that list's dimension slot.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.BatchGetImmutableListInt
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

internal class BatchGetDimensionKeysReader(
   cube : Cube,
   rowCount : Long,
   private val cachedListInt:Array<BatchGetImmutableListInt>) : IReferenceIterator<IDimensionKeys> {

   private var _currentIndex  = -1L
   private var _startCache = -1L
   private var _endCache = -1L
   private var _lastBatchPosition = -1L;
   private val keyArray : IntArray
   private val simpleRowKey : SimpleRowKey
   private val continueToken: IContinueToken = CancellableToken.continueToken

   private  var _rowCount = rowCount;
   init {
      keyArray = IntArray(cube.dimensions.count);
      // Dimensions that have no list keep -1.
      keyArray.indices.forEach { keyArray[it] = -1 }
      simpleRowKey = SimpleRowKey(cube, keyArray)

      cachedListInt.forEach { require(it.count == rowCount) }
   }

   fun position( oldRowCount : Long)
   {
      // Allowed only before the first next: position(5) makes the first next read row 6.
      require(1 <= oldRowCount && oldRowCount < _rowCount && _currentIndex == -1L)
      _currentIndex = oldRowCount;
   }
   override val current: IDimensionKeys
      get() = simpleRowKey

   val currentIndex : Long
      get() = _currentIndex

   override fun next(): Boolean {
      ++_currentIndex
      if (_currentIndex < _rowCount)
      {
         if (_currentIndex > _endCache
                 || _startCache > _currentIndex)
         {
            // A stop request ends iteration, leaving the index already advanced.
            if (!continueToken.canContinue()) return false
            cachedListInt.forEach {
               val lastPosition = it.batGet(_currentIndex)
               require(lastPosition >= 0L)
               if (_lastBatchPosition != -1L) {
                  require(_lastBatchPosition == lastPosition)
               }
               else
               {
                  _lastBatchPosition = lastPosition
               }
            }
            // If batGet at row 0 returns 1023, rows 0..1023 are read from the caches and row 1024
            // triggers a reload; resetting to -1 lets the next load compare afresh.
            _startCache = _currentIndex
            _endCache = _lastBatchPosition
            _lastBatchPosition = -1L
         }
         val realIndex = (_currentIndex - _startCache).toInt()
         cachedListInt.forEach {
            keyArray[it.position] = it.arrayCache[realIndex]
         }
         return true
      }
      return false
   }

}
