/*
 * Stands for a map with no entries: every position lookup returns -1, and every fixed-number
 * lookup throws an index-out-of-bounds exception built with the number and 0.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.storages.IImmutableFixedNumberMap
import kd.bos.olapServer2.storages.pools.NotSupportPool
import kd.bos.olapServer2.tools.Res

@NotSupportPool
internal  object EmptyImmutableFixedNumberMap : IImmutableFixedNumberMap {
   override fun tryGetFixedNumberByPosition(position: Int): Int {
      return -1
   }

   override fun getPositionByFixedNumber(fixedNumber: Int): Int {
      val arg0 = fixedNumber
      val arg1 = 0
      throw Res.getIndexOutOfBoundsException(Res.minBitmapIndexException_1 , arg0, arg1)
   }

}
