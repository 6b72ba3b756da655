/*
 * Holds a cube's shield-rule builders on top of an XObjectList. The from method fills the
 * collection from an existing rule collection. The build method turns every builder back into
 * rules, resolving them against one dimension collection.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.AggShieldRuleCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class AggShieldRuleBuilderCollection(items: XObjectList) : MetadataBuilderCollection<AggShieldRuleBuilder>(items, AggShieldRuleBuilder.Companion::select) {

    /**
     * Label of the owning cube. For example, it is Cube[Sales] when CubeBuilder.getCubeName
     * returns Sales for these items.
     */
    override val parentName: String
        get() = "Cube[${CubeBuilder.getCubeName(items)}]"

    fun from(source: AggShieldRuleCollection) {
        // rules without a builder are skipped
        source.forEach { rule: AggShieldRule -> AggShieldRuleBuilder.from(rule)?.let { this.add(it) } }
    }

    /**
     * Builders are built in list order, so rule i of the result comes from builder i.
     */
    fun build(cubeName: String, dimCol: DimensionCollection): AggShieldRuleCollection = AggShieldRuleCollection(
            Array(size) { get(it).build(dimCol) },
            dimCol, cubeName)
}
