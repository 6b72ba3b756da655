/*
 * Builds a plain-text report of a cube's physical storage state for the getCubeZipInfo function.
 * execute walks every partition workspace, records its row and split counts, then scans the
 * partition's page files through pageStatistics to count total and free pages. It also counts
 * unbitmapped segments per dimension. All figures accumulate in one ResourceInfo, whose
 * per-partition lists grow in partition order. After the loop, cubeInfo adds a JSON summary of
 * dimensions and rule counts, and ResourceInfo.toString renders everything into the single
 * "result" string.
 */
package kd.bos.olapServer2.function

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata.FixedHeadFieldCollection
import kd.bos.olapServer2.metadata.BitMapCubeDataLockScopes
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * 立方体压缩物理信息（非结构信息）
 */
internal class CubeZipInfoFunctionExecutor : IFunctionExecutor {
    /**
     * Function name under which this executor is exposed; getFunctionInfo reuses it.
     */
    override val name: String get() {
        return "getCubeZipInfo"
    }

    override val description: String get() {
        return Res.cubeZipInfoFunctionExecutorDescription
    }

    /**
     * Requires a cube workspace and throws the resource null-pointer exception when it is null;
     * olapWorkspace, command and currentNode are not read.
     */
    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {

        // Holds a single "result" entry, matching the string result declared in getFunctionInfo.
        val result = PropertyBag()

        // 获取立方体
        val cube = (cubeWorkspace
            ?: throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
                ).metadata

        // 资源统计信息
        val resourceInfo = ResourceInfo(cube)
        // Each pass appends one entry to each per-partition count and page list in ResourceInfo,
        // so index k of those lists refers to the k-th partition visited.
        cubeWorkspace.partitionWorkspaces.forEach { partitionWorkspace ->

            // 获取分区信息
            val resourcePool = partitionWorkspace.resourcePool
            val splitCount = resourcePool.splitCount
            val rowCount = resourcePool.rowCount

            // Only partitioned workspaces contribute a name, so partitionName can be shorter than
            // the count lists when a workspace is not a PartitionCubeWorkspace.
            if (partitionWorkspace is PartitionCubeWorkspace) {
                resourceInfo.partitionName.add(partitionWorkspace.partitionItem.key)
            }

            resourceInfo.partitionRowCount.add(rowCount)
            resourceInfo.partitionSplitCount.add(splitCount)
            // Rows not covered by splits, e.g. 1000 rows with 250 splits records 750.
            resourceInfo.partitionUnZipCount.add(rowCount - splitCount)

            // 获取维度数和文件提供者
            val dimensionCount = partitionWorkspace.metadata.dimensions.count
            // The same provider is handed to all three page scans, and each scan looks for its own
            // file names within this partition's storage.
            val bufferProvider = resourcePool.bufferProvider

            // 解压数据文件
            mainUnzipDataInfo(resourceInfo, bufferProvider, dimensionCount)

            // 压缩主键文件
            mainKeyInfo(resourceInfo, bufferProvider)

            // 索引文件
            indexKeyInfo(resourceInfo, bufferProvider)

            // 未建 bitmap 分段信息
            unBitmapInfo(resourceInfo, resourcePool)
        }

        // 获取立方体信息
        cubeInfo(resourceInfo, cubeWorkspace)

        // The whole report is flattened to text here; callers get no structured fields.
        result.set("result", resourceInfo.toString())
        return result
    }

    /**
     * Collects rule counts and per-dimension member statistics into a CubeInfo and stores its
     * indented JSON in resourceInfo.cubeInfo for the final report.
     */
    private fun cubeInfo(resourceInfo: ResourceInfo, cubeWorkspace: CubeWorkspace) {

        val metadata = cubeWorkspace.metadata

        val cubeDataScopeCount = metadata.cubeDataScopes.count
        val aggShieldRuleCount = metadata.aggRules.count
        val validDataRuleCount = metadata.validDataRules.count
        // Stays 0 unless the lock scopes are the bitmap variant, the only one whose scope count is
        // read.
        var cubeDataLockRuleCount = 0
        if (metadata.cubeDataLockScopes is BitMapCubeDataLockScopes) {
            cubeDataLockRuleCount = metadata.cubeDataLockScopes.cubeDataScopes.count
        }

        val dimInfo = dimensionInfo(cubeWorkspace)

        // The two dynamic-calculation flags come from global configuration items, not from this
        // cube.
        val cubeInfo = CubeInfo(dimInfo,
            cubeDataLockRuleCount,
            cubeDataScopeCount,
            aggShieldRuleCount,
            validDataRuleCount,
            OlapConfigItems.dynamicCalc.value,
            OlapConfigItems.dynamicCalcAndStored.value,
        )
        val mapper = ObjectMapper()
        // Indented output keeps the JSON readable when it is embedded in the multi-line report.
        mapper.enable(SerializationFeature.INDENT_OUTPUT)
        val cubeInfoJson = mapper.writeValueAsString(cubeInfo)
        resourceInfo.cubeInfo = cubeInfoJson
    }

    /**
     * Produces one DimensionMetaInfo per dimension, in metadata order.
     */
    private fun dimensionInfo(cubeWorkspace: CubeWorkspace):List<DimensionMetaInfo> {

        val dimensionMetaInfo = ArrayList<DimensionMetaInfo>()

        for (dim in cubeWorkspace.metadata.dimensions) {
            val isSupportSimpleMember = dim.isSupportSimpleMember
            val autoCreateSimpleMember = dim.autoCreateSimpleMember
            val simpleMemberCount = dim.members.simpleMemberRealCount
            var dynamicCalcMembersCount = 0
            var dsMemberCount = 0

            // Only members matching the calculated filter are counted; within them, a dynamic-calc
            // match goes to dynamicCalcMembersCount and the rest to dsMemberCount.
            for (member in dim.members.allMembers) {
                if (dim.isCalculatedMemberFilter.match(member.position)) {
                    if (dim.isDynamicCalcMemberFilter.match(member.position)) {
                        dynamicCalcMembersCount += 1
                    } else {
                        dsMemberCount += 1
                    }
                }
            }

            // Removes calculated members from the standard count and adds simple members, e.g. 100
            // standard, 3 dynamic, 2 other calculated and 10 simple gives 105.
            val memberCnt = dim.members.standardMemberRealCount - dynamicCalcMembersCount - dsMemberCount + simpleMemberCount

            dimensionMetaInfo.add(
                DimensionMetaInfo(dim.name,
                    isSupportSimpleMember,
                    autoCreateSimpleMember,
                    memberCnt,
                    simpleMemberCount,
                    dynamicCalcMembersCount,
                    dsMemberCount)
            )
        }
        // Returns a read-only copy so the mutable builder list does not escape.
        return dimensionMetaInfo.toList()
    }

    /**
     * Serialized by Jackson in cubeInfo, so its property names become the JSON keys.
     */
    private class CubeInfo(
        val dimInfo: List<DimensionMetaInfo>,
        val cubeDataLockRuleCount: Int,
        val cubeDataScopeCount: Int,
        val aggShieldRuleCount: Int,
        val validDataRuleCount: Int,
        val enableDynamicCalc: Boolean,
        val enableDynamicCalcAndStored: Boolean,
        )

    private class DimensionMetaInfo(
        val name: String,
        val isSupportSimpleMember: Boolean,
        val autoCreateSimpleMember: Boolean,
        val detailMembersCount: Int,
        val simpleMemberCount: Int,
        val dynamicMembersCount: Int,
        val dsMemberCount: Int,
    )

    /**
     * Counts, per dimension, how many full 16384-split segments are flagged in the dimension's
     * unbitmap list, adding into the shared per-dimension totals across partitions.
     */
    private fun unBitmapInfo(resourceInfo: ResourceInfo, resourcePool: CubeResourcePool) {

        val dataStorage = resourcePool.dataStorage
        /**
         * Integer division drops a trailing partial segment, e.g. 40000 splits give 2 segments.
         */
        val totalSegmentCount = resourcePool.splitCount / 16384
        val dimensions = resourcePool.cube.dimensions

        for (dim in dimensions) {

            // Dimensions for which no unbitmap list is created are skipped and keep their current
            // total.
            val iil = dataStorage.createImmutableUnBitmapList(dim) ?: continue
            val list = iil

            var unBitmapSegmentCount = 0L
            for (i in 0 until totalSegmentCount) {
                if (list[i]) {
                    unBitmapSegmentCount++
                }
            }

            // Indexed by dimension position, so it relies on the partition's dimension positions
            // fitting the array sized from the workspace metadata.
            resourceInfo.unBitmapSegmentCount[dim.position] += unBitmapSegmentCount
        }
    }

    /**
     * Scans the main*.keyV2 page files with the default fixed-sequence header layout; each
     * partition adds one slash-joined entry, such as "10/4" when two file groups exist.
     */
    private fun mainKeyInfo(resourceInfo: ResourceInfo, bufferProvider: IByteBufferProvider) {

        val (totalPageCount, freePageCount, freeRatio) = pageStatistics(bufferProvider, "main", "keyV2", FixedMetadata.defaultFixedSequenceHeadItems)

        resourceInfo.mainZipKeyTotalPageCount.add(totalPageCount.joinToString("/"))
        resourceInfo.mainZipKeyFreePageCount.add(freePageCount.joinToString("/"))
        resourceInfo.mainZipKeyFreeRatio.add(freeRatio.joinToString("/"))
    }

    /**
     * Same as mainKeyInfo but for index*.key files, using the minimum segment-info header layout.
     */
    private fun indexKeyInfo(resourceInfo: ResourceInfo, bufferProvider: IByteBufferProvider) {

        val (totalPageCount, freePageCount, freeRatio) = pageStatistics(bufferProvider, "index", "key", FixedMetadata.minSegmentInfoHeadItems)

        resourceInfo.indexKeyTotalPageCount.add(totalPageCount.joinToString("/"))
        resourceInfo.indexKeyFreePageCount.add(freePageCount.joinToString("/"))
        resourceInfo.indexKeyFreeRatio.add(freeRatio.joinToString("/"))
    }

    /**
     * Scans the mainUnzip*.dat<N> files, where N is the partition's dimension count, so files with
     * a different N are not read.
     */
    private fun mainUnzipDataInfo(resourceInfo: ResourceInfo, bufferProvider: IByteBufferProvider, dimensionCount: Int) {

        // One page holds 65536 Int values per dimension, e.g. 5 dimensions give 5 * 65536 * 4 =
        // 1310720 bytes.
        val pageSize = dimensionCount * 65536 * Integer.BYTES
        resourceInfo.mainUnzipDataPageSize.add(pageSize)

        // The header layout is built here because its page size depends on the dimension count,
        // unless the other two scans, which use fixed layouts.
        val builder = HeadFieldCollectionBuilder.build("Examplesoft Shrek OLAP Fixed Segment Sequence")
        val headItems = FixedHeadFieldCollection(builder, pageSize)

        val (totalPageCount, freePageCount, freeRatio) = pageStatistics(bufferProvider, "mainUnzip", "dat$dimensionCount", headItems)

        resourceInfo.mainUnzipDataTotalPageCount.add(totalPageCount.joinToString("/"))
        resourceInfo.mainUnzipDataFreePageCount.add(freePageCount.joinToString("/"))
        resourceInfo.mainUnzipDataFreeRatio.add(freeRatio.joinToString("/"))
    }

    /**
     * Returns three lists aligned by file group: total pages, free pages and free percentage.
     */
    private fun pageStatistics(bufferProvider: IByteBufferProvider, prefix: String, suffix: String, headItems: FixedHeadFieldCollection): Triple<List<Int>, List<Int>, List<Int>> {
        val totalPageCount = ArrayList<Int>()
        val freePageCount = ArrayList<Int>()
        val freeRatio = ArrayList<Int>()

        val maxGroups = 1 shl 16

        for (n in 0 until maxGroups) {

            // Group 0 has no number and later groups append n, e.g. "main.keyV2", "main1.keyV2",
            // "main2.keyV2".
            val name = prefix + (if (n == 0) "" else n) + "." + suffix
            // Scanning stops at the first missing group, so files after a gap are not counted; at
            // most 65536 groups are read.
            if (!bufferProvider.exist(name)) {
                break
            }

            val res = bufferProvider.create(name, true)
            // The resource is opened with the given header layout so that FixedMetadata can read
            // the page count and page states.
            val buffer = res.open(headItems)
            val fixedMetadata = FixedMetadata(buffer, headItems)

            val pageCount = fixedMetadata.count

            var free = 0
            // Each page is tested on its own with a run length of 1.
            for (i in 0 until pageCount) {
                if (fixedMetadata.isFreePage(i, 1)) {
                    ++free
                }
            }

            totalPageCount.add(pageCount)
            freePageCount.add(free)
            // Integer percentage that truncates, e.g. 3 free of 8 pages gives 37; an empty file
            // gives 0 instead of dividing by zero.
            freeRatio.add(if (pageCount == 0) 0 else free * 100 / pageCount)
        }

        return Triple(totalPageCount, freePageCount, freeRatio)
    }

    /**
     * Accumulates statistics from every partition; the lists are appended in partition order and
     * only read when toString builds the report.
     */
    private class ResourceInfo(cube: Cube) {

        var partitionRowCount = mutableListOf<Long>()
        var partitionSplitCount = mutableListOf<Long>()
        var partitionUnZipCount = mutableListOf<Long>()
        var partitionName = mutableListOf<String>()
        var mainUnzipDataPageSize = mutableListOf<Int>()

        val mainUnzipDataTotalPageCount = mutableListOf<String>()
        val mainUnzipDataFreePageCount = mutableListOf<String>()
        val mainUnzipDataFreeRatio = mutableListOf<String>()

        val mainZipKeyTotalPageCount = mutableListOf<String>()
        val mainZipKeyFreePageCount = mutableListOf<String>()
        val mainZipKeyFreeRatio = mutableListOf<String>()

        val indexKeyTotalPageCount = mutableListOf<String>()
        val indexKeyFreePageCount = mutableListOf<String>()
        val indexKeyFreeRatio = mutableListOf<String>()

        /**
         * One running total per cube dimension, indexed by dimension position and summed over
         * partitions.
         */
        val unBitmapSegmentCount = LongArray(cube.dimensions.count) { 0L }

        /**
         * Left empty until cubeInfo stores the JSON after the partition loop.
         */
        var cubeInfo = ""

        fun getTotalRowCount(): Long {
            return partitionRowCount.sum()
        }

        fun getTotalSplitCount(): Long {
            return partitionSplitCount.sum()
        }

        fun getTotalUnZipCount(): Long {
            return partitionUnZipCount.sum()
        }

        /**
         * Splits as a whole-number percentage of rows, e.g. 250 splits over 1000 rows gives "25%";
         * zero rows gives "0%".
         */
        fun getCompressionRatio(): String {
            val newTotalRowCount = getTotalRowCount()
            val newTotalSplitCount = getTotalSplitCount()
            val compressionRatio = if(newTotalRowCount == 0L) 0L else 100L * newTotalSplitCount / newTotalRowCount
            return StringBuilder().append(compressionRatio).append('%').toString()
        }

        /**
         * trimMargin strips everything up to each "|", so the layout depends on keeping that
         * margin character; TotalBitmapSegment uses the same 16384 division as unBitmapInfo.
         */
        override fun toString(): String {
            return """
            |Count:
            |TotalRowCount               = ${getTotalRowCount()}
            |TotalSplitCount             = ${getTotalSplitCount()}
            |TotalBitmapSegment          = ${getTotalSplitCount() / 16384}
            |TotalUnZipCount             = ${getTotalUnZipCount()}
            |CompressionRatio            = ${getCompressionRatio()}
            |
            |Partitions:
            |PartitionName               = ${partitionName}
            |PartitionRowCount           = ${partitionRowCount}
            |PartitionUnZipCount         = ${partitionUnZipCount}
            |
            |mainUnzip.dat:
            |PageSize                    = $mainUnzipDataPageSize
            |TotalPageCount              = ${mainUnzipDataTotalPageCount}
            |FreePageCount               = ${mainUnzipDataFreePageCount}
            |FreeRatio                   = ${mainUnzipDataFreeRatio}
            |
            |main.key:
            |PageSize                    = ${FixedMetadata.defaultFixedSequenceHeadItems.pageByteSize}
            |TotalPageCount              = ${mainZipKeyTotalPageCount}
            |FreePageCount               = ${mainZipKeyFreePageCount}
            |FreeRatio                   = ${mainZipKeyFreeRatio}
            |
            |index.key:
            |PageSize                    = ${FixedMetadata.minSegmentInfoHeadItems.pageByteSize}
            |TotalPageCount              = ${indexKeyTotalPageCount}
            |FreePageCount               = ${indexKeyFreePageCount}
            |FreeRatio                   = ${indexKeyFreeRatio}
            |
            |unBitmap:
            |dimensionUnBitmapSegment    = ${unBitmapSegmentCount.toList()}
            |
            |CubeInfo:
            |${cubeInfo}
            |
            """.trimMargin()
        }
    }

    /**
     * Declares one string result named "result", the key that execute writes.
     */
    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description).addResult(
            FunctionInfo.ResultItem("result", null, "string")
        )
    }
}
