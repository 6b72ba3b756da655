package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.collections.MutableIndexMap
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * The index map of the rows of a cube: the row index of each dimension key, the keys kept in
 * row order in keys.
 */
class DimensionKeysIndexMap(
    buckets: IMutableArrayLong,
    entries: IMutableListHashMapEntry<HashMapEntry>,
    keys: IMutableList<IDimensionKeys>,
    equalityComparer: IEqualityComparer<in IDimensionKeys>
) : MutableIndexMap<IDimensionKeys>(buckets, entries, keys, equalityComparer)
