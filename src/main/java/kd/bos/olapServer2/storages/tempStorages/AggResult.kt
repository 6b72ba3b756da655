package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * One aggregated value for a target key. targetKeyIndexAtMainCube is the row of the key in the
 * main cube, or negative when the key is not known to exist there.
 */
class AggResult(val measureValue: Any?, val key: IDimensionKeys, val targetKeyIndexAtMainCube: Long)
