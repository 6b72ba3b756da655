/*
 * Cube metadata: dimensions, measures, properties, partition metadata and rule collections for one
 * cube. Construction validates the name, builds a partition collection unless the partition
 * metadata is SubCubePartitionMetadata, and records a flush index for each dimension. Most
 * partition members delegate to that collection and throw NotSupportedException when it is absent;
 * requireDS and enabledPartition return false instead. The companion adds caption and description
 * lookups, a data-scope check, and two compact JSON forms written through JsonHelper.mapper.
 */
package kd.bos.olapServer2.metadata

import com.fasterxml.jackson.annotation.JsonPropertyOrder
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.metadata.partitions.ICubePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.metadata.partitions.IPartitionItemCollection
import kd.bos.olapServer2.metadata.partitions.PartitionCubeCollection
import kd.bos.olapServer2.metadata.partitions.SubCubePartitionMetadata
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheDerivation
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.StringValidator

/**
 * xId and name are passed to NamedMetadata; the other constructor values are exposed unchanged as
 * read-only properties.
 */
class Cube(
    xId: Int,
    name: String,
    val changeVersion: Long,

    val dimensions: DimensionCollection,
    val measures: MeasureCollection,

    val properties: PropertyValueCollection,

    val partition: ICubePartitionMetadata,
    val aggRules: AggShieldRuleCollection,
    val validDataRules: ValidDataRuleCollection,
    val cubeDataScopes: CubeDataScopeCollection,
    val cubeDataLockScopes: ICubeDataLockScopes

) : NamedMetadata(xId, name) {
    init {
        // Init blocks run in declaration order, so the name is checked before the partition
        // collection and flush indexes are built.
        StringValidator.validate(name)
    }

    private val _partitionCubes: PartitionCubeCollection?

    private val _simpleMemberFlushIndexArray: IntArray

    init {
        // A sub-cube is identified by reference to SubCubePartitionMetadata and gets no
        // collection, so every partition member below that relies on it throws for a sub-cube.
        _partitionCubes = if (partition === SubCubePartitionMetadata)
            null  //SubCube的PartitionMetadata=SubCubePartitionMetadata，没有分区集合
        else
            PartitionCubeCollection(this, partition)

        val count = dimensions.count;
        _simpleMemberFlushIndexArray = IntArray(count)
        // Holds one entry per dimension, in the same order as dimensions, so index i always refers
        // to dimensions[i].
        for (i in 0 until count) {

            //实际上dim的simpleMemberCount会多1（首个为NULL，这种编号是不需要flush到硬盘上的）

            //开始位置+上次用过的数量（作为request状态下。这个属性每次+1，是从1开始的）-1（也就是UnusedPosition下标，正好是已用的最后位置）
            _simpleMemberFlushIndexArray[i] = MemberCollection.START_SIMPLE_MEMBER_POSITION +
                    dimensions[i].members.simpleMemberNextUnusedPosition - 1
        }
    }

    /***
     * 获取当前对应分区数据的cube metadata
     * @param partitionItem
     * @return
     */
    fun getPartitionCubeMetadata(partitionItem: IPartitionItem): Cube {
        // Returns the cube metadata for one partition item; the elvis operator turns a null
        // collection into a NotSupportedException.
        return _partitionCubes?.getPartitionCubeMetadata(partitionItem)
            ?: throwNotSupport(); //只有Base Cube才有分区，SubCube的_partitionCubes是空的
    }

    fun getDSCachePartition(basePartitionItem: IPartitionItem): IPartitionItem {
        return _partitionCubes?.getDSCachePartition(basePartitionItem)
            ?: throwNotSupport(); //只有Base Cube才有分区，SubCube的_partitionCubes是空的
    }

    fun isBasePartition(partitionItem: IPartitionItem): Boolean {
        return _partitionCubes?.isBasePartition(partitionItem)
            ?: throwNotSupport();//只有Base Cube才有分区，SubCube的_partitionCubes是空的
    }

    val dsCacheDerivation: DSCacheDerivation
        get() {
            return _partitionCubes?.dsCacheDerivation
                ?: throwNotSupport();//只有Base Cube才有分区，SubCube的_partitionCubes是空的
        }

    val requireDS: Boolean
        get() {
            // Unlike the other partition members, a sub-cube answers false here rather than
            // throwing.
            return _partitionCubes?.requireDS
                ?: false;//只有Base Cube才有分区，SubCube的_partitionCubes是空的
        }

    val simpleMemberFlushIndexArray: IntArray
        get() = _simpleMemberFlushIndexArray

    val partitionItems: IPartitionItemCollection
        get() {
            return _partitionCubes?.partitionItems
                ?: throwNotSupport();//只有Base Cube才有分区，SubCube的_partitionCubes是空的
        }

    val enabledPartition: Boolean
        /**
         * Base Cube才有启用分区,且有分区项
         */
        get() {
            // True only for a base cube whose partition item collection is non-empty; a sub-cube
            // or an empty collection gives false.
            return _partitionCubes?.partitionItems?.isNotEmpty() ?: false;//只有Base Cube才有分区，SubCube的_partitionCubes是空的
        }

    /**
     * 所有转换为或者已经本身就是Base的分区项
     */
    val basePartitionItems: List<IPartitionItem>
        get() = _partitionCubes?.basePartitionItems
            ?: throwNotSupport();//只有Base Cube才有分区，SubCube的_partitionCubes是空的

    /**
     * Base Cube或者某个分区的CubeMetadata的simpleMember是否存在DS存储
     */
    val anyDimensionExistAnyDStoredMember: Boolean get() {
        // Stops at the first dimension whose members report DS-stored members; if no dimension
        // does, the result is false.
        this.dimensions.forEach {
            if (it.members.existAnyDStoredMember)
                return true
        }
        return false
    }


    /**
     * 生成一个数据过滤映射表，用于快速进行数据过滤
     */
    val validFilterCollection: DimensionFilterCollection
        get() {

            // 将所有行权限规则中涉及到的维度构建成过滤集合
            val filter = ArrayList<DimensionFilterItem>();
            // The filter list is rebuilt on every read and is not cached. Only
            // DefaultValidDataRule is handled; any other rule type aborts the whole build with
            // NotSupportedException.
            this.validDataRules.forEach {
                if (it is DefaultValidDataRule) {
                    it.validSets.forEach { set ->
                        set.filterItems.forEach { filterItem ->
                            val dimName = filterItem.dimension.name
                            val dimMembers = filterItem.members.map { m -> m.name }
                            // One DimensionFilterItem is added per filter item, so the same
                            // dimension can appear several times when several sets name it.
                            filter.add(DimensionFilterItem(dimName, dimMembers.toMutableList()))
                        }
                    }
                } else {
                    throwNotSupport<Unit>();
                }
            }

            return DimensionFilterCollection.from(this.dimensions, filter);
        }

    override fun toString(): String {
        return "Cube:${name} (Dimensions=${dimensions.count},Measures=${measures.count})," +
                "validDataRules=${validDataRules.count},aggShieldRules=${aggRules.count}"
    }

    companion object {
        val metadataRequireServerMinVersion: Version = Version(8, 0);

        /**
         * The generic return type lets this call sit on the right of ?: in an expression of any
         * type; it never returns normally.
         */
        private fun <T> throwNotSupport(): T {
            throw NotSupportedException();
        }

        val Cube.Caption: String
            get() {
                val value = this.properties.get("caption");
                // An empty caption property falls back to the cube name.
                return if (value == "") this.name else value;
            }

        val Cube.Description: String
            get() {
                return this.properties.get("description");
            }

        val Cube.anyCubeDataScopesOrPiecewiseExpression: Boolean
            get() {

                // False only when there are no data scopes and no dimension has a rule expression;
                // either one alone gives true.
                if (this.cubeDataScopes.count == 0)
                {
                    if (!this.dimensions.any { m -> m.hasAnyRuleExpression })
                        return false;
                }

                return true;
            }


        /**
         * JSON序列化，只包含很少信息。用于和其他服务沟通。
         */
        fun Cube.toJsonV1(): String {

            // The V1 form lists every member name of every dimension, with each name wrapped in an
            // object.
            val jCube = JCube(this.name);

            for (d in this.dimensions) {
                val jDim = JDimension(d.name)
                for (m in d.members.names) {
                    jDim.members.add(JMember(m));
                }
                jCube.dimensions.add(jDim);
            }

            for (m in this.measures) {
                jCube.measures.add(JMeasure(m.name));
            }

            return JsonHelper.mapper.writeValueAsString(jCube);
        }

        fun Cube.toJsonV2(): String {

            val jCube = JCube2(this.name);

            for (d in this.dimensions) {
                // The size field carries realCount, so a consumer still learns the full member
                // count when the list is cut short.
                val jDim = JDimension2(d.name,d.members.realCount)
                jDim.members.add("ALL")
                for (m in d.members.names) {
                    // The check runs before each add, and the list starts with "ALL" at size 1.
                    // The loop breaks once size exceeds 1000, so the list holds at most 1001
                    // entries: "ALL" and 1000 names.
                    if (jDim.members.size > 1000)
                        break;
                    jDim.members.add(m);
                }

                jCube.dimensions.add(jDim);
            }

            for (m in this.measures) {
                jCube.measures.add(JMeasure(m.name));
            }

            return JsonHelper.mapper.writeValueAsString(jCube);
        }


        const val measuresBuiltinName = "__Measures__";

        /**
         * JsonPropertyOrder fixes the order of the fields in the serialized output.
         */
        @JsonPropertyOrder("dimensions", "measures", "name")
        private class JCube(val name: String) {
            val dimensions: MutableList<JDimension> = ArrayList();
            val measures: MutableList<JMeasure> = ArrayList();
        }

        @JsonPropertyOrder("members", "name")
        private class JDimension(val name: String) {
            val members: MutableList<JMember> = ArrayList();
        }

        private class JMember(val name: String)
        private class JMeasure(val name: String)

        @JsonPropertyOrder("dimensions", "measures", "name")
        private class JCube2(val name: String) {
            val dimensions: MutableList<JDimension2> = ArrayList();
            val measures: MutableList<JMeasure> = ArrayList();
        }

        @JsonPropertyOrder("members", "name","size")
        private class JDimension2(val name: String,val size: Int) {
            val members: MutableList<String> = ArrayList();
        }
    }

}
