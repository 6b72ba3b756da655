/*
 * Answers a lookup by sending the key through getIndexFun to one container and asking it for the
 * value; a null container yields null.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.collections.IImmutableDictionary
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class ImmutableBigListFactorResult(
    private val getIndexFun: IGetIndexFunction<IDimensionKeys>,
    private val containers: List<MutableListFactorResult?>
) : IImmutableDictionary<IDimensionKeys, Any?> {
    override fun tryGetValue(key: IDimensionKeys): Any? {
        return containers[getIndexFun.invoke(key)]?.getValue(key)
    }
}
