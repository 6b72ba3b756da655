/*
 * Accepts a dimension key only when none of the listed dimension members matches its set filter;
 * the first match rejects the key, and an empty array accepts every key.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * In each pair, first is the index passed to key.get, and second is the filter tested on the
 * member found there.
 */
class DSOutputFilter(private val pairs : Array<Pair<Int, INumberSetFilter>>) : IDimensionKeysFilter {

    override fun match(key: IDimensionKeys): Boolean {
        for (pair in pairs){
            val member = key.get(pair.first)
            if (pair.second.match(member)){
                return false;
            }
        }

        return true;
    }
}
