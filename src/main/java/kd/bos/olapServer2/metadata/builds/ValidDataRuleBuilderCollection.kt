/*
 * Holds the valid-data rule builders of a cube over an XObjectList, and wraps each stored object
 * as a DefaultValidDataRuleBuilder. It also carries a resource version that passes from the source
 * collection, through from, into the collection made by build.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.ValidDataRuleCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class ValidDataRuleBuilderCollection(items: XObjectList) : MetadataBuilderCollection<ValidDataRuleBuilder>(items,
    { x -> DefaultValidDataRuleBuilder(x) }) {

    //region Matedata
    private var validDataRuleResourceVersion: Long = System.currentTimeMillis()
    //endregion


    //region Parent
    override val parentName: String
        get() = "Cube[${CubeBuilder.getCubeName(items)}]"
    //endregion

    /**
     * 从元数据中构建
     */
    fun from(source: ValidDataRuleCollection) {
        // Rules for which ValidDataRuleBuilder.from returns null are left out, and the rest are
        // appended after any existing entries.
        source.mapNotNull { ValidDataRuleBuilder.from(it) }.forEach {
            add(it)
        }
        this.validDataRuleResourceVersion = source.validDataRuleResourceVersion
    }

    /**
     * 构建Metadata
     */
    fun build(cubeName: String, dimCol: DimensionCollection): ValidDataRuleCollection {
        // Builds the rules in index order, each against the given dimension collection.
        val rules = Array(this.size) {
            this[it].build(dimCol)
        }
        return ValidDataRuleCollection(
            rules,
            cubeName
        ).also {
            // Copies the version so that the built collection keeps the value loaded by from, or
            // the construction time if from was never called.
            it.validDataRuleResourceVersion = this.validDataRuleResourceVersion
        }
    }
}
