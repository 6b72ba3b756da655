/*
 * Holds the MeasureBuilders of one cube over an XObjectList and turns them into a
 * MeasureCollection. Every added builder gets a global ID. from copies the builders from existing
 * measures. build then produces the measures, and each measure's position is its builder's index.
 * endBuild pairs each built measure with the builder at the same index to resolve source-measure
 * references. It then rejects circular references that start from difference-format measures.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.metadata.OlapDataFormats
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.tools.Res

/**
 * 指标生成器集合。用于在创建或修改时建立所有副本。
 */
class MeasureBuilderCollection(items: XObjectList): MetadataBuilderCollection<MeasureBuilder>(items, { MeasureBuilder(it) }) {
    override val parentName: String
        get() = "Cube["+ CubeBuilder.getCubeName(items)+"]"
    override fun onAdding(name: String, newItem: MeasureBuilder) {
        super.onAdding(name, newItem)
        // Builders made by the no-argument constructor or read from JSON may still carry null_ID,
        // so adding a builder is where the ID gets set.
        newItem.repairGlobalID()
    }
    /**
     * 从现有的指标集合创建新的生成器实例。
     */
    fun from(source: MeasureCollection) {
        for (measure in source) {
            this.add(MeasureBuilder(measure))
        }
    }

    /**
     * 使用现有的生成器集合生产指标集合。
     */
    fun build(cubeName: String): MeasureCollection {

        val count = this.size
        // The array index becomes the measure's position, so measure i comes from builder i.
        // endBuild depends on this order staying unchanged between the two calls.
        val items = Array(count, {
            val measureBuilder = this.get(it)
            measureBuilder.build(it)
        })

        return MeasureCollection(items, cubeName)
    }

    fun endBuild(cube: Cube) {
        val cubeMeasures = cube.measures
        val count = cubeMeasures.count
        // This walks cube.measures by index and assumes this collection has at least as many
        // builders, in the same order as when build ran.
        for (i in 0 until count) {
            val m = cubeMeasures[i];
            val measureBuilder = this[i]
            measureBuilder.endBuild(cube, m)
        }
        // The cycle check runs only after every measure's references are resolved, because dfs
        // follows leftMeasure and rightMeasure.
        val measures = cube.measures
        checkMeasureReference(measures);
    }

    /**
     * 指标互相引用检查，如果有闭环则抛出异常
     */
    private fun checkMeasureReference(measures:MeasureCollection) {
        // Only MeasureFormat_Dif measures are roots, but the search below follows source links
        // from any measure it reaches.
        val measureList: List<Measure> = measures.filter { it.dataFormat ==  OlapDataFormats.MeasureFormat_Dif}

        for(m in measureList) {
            if (hasDuplicateInPath(m)) {
                throw  Res.getRuntimeException("There is a circular reference；" + m.name);
            }
        }
    }

    /**
     * 判断 measure 及树的子节点是否出现path之前的节点。
     */
    private fun hasDuplicateInPath(root: Measure?) :Boolean {
        return dfs(root, mutableSetOf());
    }

    // This is a depth-first search keyed by xId over the current path only. For example, with
    // A.left=B and B.left=A: A is added, then B is added, then A is met again and the result is
    // true. If both A.left and A.right point to B, no cycle is reported, because B is removed from
    // the set after the left branch.
    private fun dfs(node:Measure?, pathValues:MutableSet<Int>): Boolean {
        if (node == null) {
            return false; // 空节点直接返回
        }

        // 1. 检查当前节点的值是否与路径中已存在的值重复
        if (pathValues.contains(node.xId)) {
            return true; // 发现重复，立即返回true
        }

        // 2. 将当前节点值加入路径集合（进入当前节点的路径）
        pathValues.add(node.xId);

        // 3. 递归检查左子树和右子树
        val leftHasDuplicate = dfs(node.leftMeasure, pathValues);
        val rightHasDuplicate = dfs(node.rightMeasure, pathValues);

        // 4. 回溯：将当前节点值从路径集合中移除（离开当前节点的路径）
        //这里的remove操作很关键。它确保了 pathValues 集合只包含从根到当前节点的路径上的值，而不是整个树的分支上的值。
        pathValues.remove(node.xId);

        // 5. 如果左或右子树中存在重复，则返回true
        return leftHasDuplicate || rightHasDuplicate;
    }
}
