/*
 * Collection of cube entries with an id-to-name lookup built once at construction, validating each
 * entry name as it is indexed. getCubeNameById throws for an unknown id, while tryGetCubeNameById
 * returns null.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class CubeEntryCollection(cubeEntries: Array<CubeEntry>): ArrayMetadataCollection<CubeEntry>(cubeEntries) {

    private val idToNameMap: HashMap<Int, String>

    init{
        idToNameMap = HashMap()
        for (item in cubeEntries) {
            StringValidator.validate(item.name)
            // If two entries share an id, the later entry's name is kept.
            idToNameMap[item.id] = item.name
        }
    }

    /**
     * 根据cubeId获取CubeName
     */
    fun getCubeNameById(id: Int): String {
        val name = idToNameMap[id]
        if (name == null) {
            throw Res.getRuntimeException(Res.cubeEntryCollectionException_1, id)
        }
        return name
    }

    /**
     * 根据cubeId获取CubeName
     *
     */
    fun tryGetCubeNameById(id: Int): String? {
        return idToNameMap[id]
    }
}
