/*
 * Builds a UUID index over a cube's measures, rejects repeated global IDs at construction, and
 * answers lookups by UUID and position queries by name or measure.
 */
package kd.bos.olapServer2.metadata

import java.util.HashMap
import java.util.UUID

import kd.bos.olapServer2.tools.Res

class MeasureCollection(elements: Array<Measure>, private val parentName: String = "") : ArrayMetadataCollection<Measure>(elements) {

    private val uuid2MeasureMap = HashMap<UUID, Measure>(count)

    init {
        // put returns the earlier entry when a UUID is already mapped, so this collects every
        // repeat after its first occurrence; only the first repeat is reported.
        val duplicates = filter { uuid2MeasureMap.put(it.globalID, it) != null }
        if (duplicates.any())
        {
            val measure = duplicates.first()
            throw Res.getRuntimeException(Res.measureCollectionException_1, measure.globalID, measure.name)
        }
    }

    /**
     * 获取存储的度量的集合
     */
    val storedMeasures = elements.filter { it.isStored }

    /**
     * 以指定的UUID为条件尝试获取度量
     */
    fun tryGet(uuid: UUID): Measure? = uuid2MeasureMap[uuid]

    /**
     * 以指定的UUID为条件获取度量, 若找不到则引发异常
     */
    operator fun get(uuid: UUID): Measure {
        val measure = tryGet(uuid)
        return measure ?: throw  Res.getRuntimeException(Res.measureCollectionException_2,uuid)
    }

    override fun getParentName(): String {

        // For example, parentName "Sales" yields "Cube[Sales]".
        return "Cube[${parentName}]"
    }


    /**
     * 获取度量在集合中的位置
     */
    fun indexOf(name: String): Int {
        return indexOf(get(name))
    }

    /**
     * 获取度量在集合中的位置
     */
    fun indexOf(measure: Measure): Int {
        // Without a parent name the position is the array order; otherwise the measure's own
        // position is trusted.
        return if (parentName.isEmpty()) elements.indexOf(measure) else measure.position
    }

}
