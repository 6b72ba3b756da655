/*
 * Edits a cube's metadata as a typed view over the root XObject x, each property reading or
 * writing one registered field of x. The collection properties wrap the XObjectList in their
 * field, and the nullable ones go through select on both read and write. The secondary constructor
 * copies every part of a Cube into a fresh XObject under XObject.loading. build reverses this: it
 * builds dimensions first, builds the partition, rules and scopes against that same dimension
 * array, creates the Cube with changeVersion, and only then lets dimensions and measures finish
 * against it.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.CubeDataLockScopesBuilder
import kd.bos.olapServer2.metadata.EmptyCubeDataLockScopes
import kd.bos.olapServer2.metadata.extend.IExtendCube
import kd.bos.olapServer2.metadata.partitions.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * 立方体编辑器。视图包装根对象 x：每个属性都读写 x 的一个字段，build 生成运行时的 Cube。
 * changeVersion 是 x 所在存储的版本，随生成的 Cube 一起交出，用来判断缓存的 Cube 是否仍然有效。
 */
class CubeBuilder(override val x: XObject, var changeVersion: Long) : IXObjectView {

    /**
     * 从现有的立方体创建编辑器；各对象保持原来的 xId，编辑后可按差异保存。
     */
    constructor(source: Cube) : this(XObject(), source.changeVersion) {
        XObject.loading(x, source.xId) {
            this.name = source.name
            this.dimensions.from(source.dimensions)
            this.measures.from(source.measures)
            this.properties.from(source.properties)
            this.partition = PartitionBuilder.from(source.partition)
            this.aggShieldRules.from(source.aggRules)
            this.validDataRules.from(source.validDataRules)
            this.cubeDataScopes.from(source.cubeDataScopes)
            this.cubeDataLockScopes = CubeDataLockScopesBuilder.from(source.cubeDataLockScopes)
        }
    }

    var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    /**
     * Made once on first use and reused for every later read of this property.
     */
    val dimensions: DimensionBuilderCollection by lazy {
        DimensionBuilderCollection(x.getValue(DIMENSIONS_FIELD) as XObjectList)
    }

    val measures: MeasureBuilderCollection by lazy {
        MeasureBuilderCollection(x.getValue(MEASURES_FIELD) as XObjectList)
    }

    val properties: PropertyValueBuilderCollection by lazy {
        PropertyValueBuilderCollection(x.getValue(PROPERTIES_FIELD) as XObjectList)
    }

    /**
     * null 表示不分区。
     */
    var partition: PartitionBuilder?
        get() = PartitionBuilder.select(x.getValueWithNull(PARTITION_FIELD) as XObject?)
        set(value) {
            x.setValue(PARTITION_FIELD, PartitionBuilder.select(value))
        }

    val aggShieldRules: AggShieldRuleBuilderCollection by lazy {
        AggShieldRuleBuilderCollection(x.getValue(AGG_SHIELD_RULES_FIELD) as XObjectList)
    }

    val validDataRules: ValidDataRuleBuilderCollection by lazy {
        ValidDataRuleBuilderCollection(x.getValue(VALID_DATA_RULES_FIELD) as XObjectList)
    }

    val cubeDataScopes: CubeDataScopeBuilderCollection by lazy {
        CubeDataScopeBuilderCollection(x.getValue(CUBE_DATA_SCOPES_FIELD) as XObjectList)
    }

    /**
     * null 表示没有数据锁定范围。
     */
    var cubeDataLockScopes: CubeDataLockScopesBuilder?
        get() = CubeDataLockScopesBuilder.select(x.getValueWithNull(CUBE_DATA_LOCK_SCOPES_FIELD) as XObject?)
        set(value) {
            x.setValue(CUBE_DATA_LOCK_SCOPES_FIELD, CubeDataLockScopesBuilder.select(value))
        }

    /**
     * 修复早期版本留下的数据：按分区重排维度位置，补齐维度及成员的全局ID和固定编号。
     */
    fun repair() {
        // Dimensions are repaired with the current partition passed in; measures each repair their
        // own global id.
        this.dimensions.repair(this.partition)
        this.measures.forEach { it.repairGlobalID() }
    }

    /**
     * 先生成维度，其余元数据都以生成的维度为准；立方体生成后，维度和指标再补齐相互间的引用。
     */
    fun build(extendCube: IExtendCube): Cube {
        val cubeName = this.name
        // Built once; this one array feeds the partition, agg shield rules, valid data rules, data
        // scopes and lock scopes below.
        val dimensions = this.dimensions.build(cubeName)
        val cube = Cube(
            x.id,
            cubeName,
            changeVersion,
            dimensions,
            this.measures.build(cubeName),
            this.properties.build(),
            this.partition?.build(dimensions) ?: EmptyCubePartitionMetadata,
            this.aggShieldRules.build(cubeName, dimensions),
            this.validDataRules.build(cubeName, dimensions),
            this.cubeDataScopes.build(cubeName, dimensions),
            this.cubeDataLockScopes?.build(cubeName, dimensions) ?: EmptyCubeDataLockScopes
        )

        // endBuild takes the finished Cube, so it can only run after the constructor call above;
        // dimensions finish before measures.
        this.dimensions.endBuild(cube, extendCube)
        this.measures.endBuild(cube)
        return cube
    }

    override fun toString(): String {
        // Reading dimensions and measures here creates their lazy wrappers if they were not made
        // yet.
        return "Cube:$name (Dimensions=${dimensions.size},Measures=${measures.size})"
    }

    companion object {
        /**
         * Each field is registered with XSystemFieldContainer under a name and number when the
         * companion is first initialised; the numbers used here run from 1 to 9 without repeats.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1)
        val DIMENSIONS_FIELD = XSystemFieldContainer.registerXObjectListField("dimensions", 2)
        val MEASURES_FIELD = XSystemFieldContainer.registerXObjectListField("measures", 3)
        val PROPERTIES_FIELD = XSystemFieldContainer.registerXObjectListField("properties", 4)
        val PARTITION_FIELD = XSystemFieldContainer.registerXObjectField("partition", 5)
        val AGG_SHIELD_RULES_FIELD = XSystemFieldContainer.registerXObjectListField("aggShieldRules", 6)
        val VALID_DATA_RULES_FIELD = XSystemFieldContainer.registerXObjectListField("validDataRules", 7)
        val CUBE_DATA_SCOPES_FIELD = XSystemFieldContainer.registerXObjectListField("cubeDataScopes", 8)
        val CUBE_DATA_LOCK_SCOPES_FIELD = XSystemFieldContainer.registerXObjectField("cubeDataLockScopes", 9)

        /**
         * items 是立方体根对象的某个列表字段，读出其所有者的名称，用于错误信息。
         */
        fun getCubeName(items: XObjectList): String {
            return items.owner.getValue(NAME_FIELD) as String
        }
    }
}
