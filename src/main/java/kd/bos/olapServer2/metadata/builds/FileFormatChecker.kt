/*
 * Keeps a cube path and builder for format checking. Its companion names the format tags used by
 * dimension index stores and by dimension data stores.
 */
package kd.bos.olapServer2.metadata.builds

/**
 * OLAP文件格式检查与自动修复器
 */
class FileFormatChecker (private val path: String, private val cubeBuilder: CubeBuilder) {

    fun repair() {
    }

    companion object {
        /**
         * 维度明细索引仓库格式。
         *
         * - mv2: 值字段经过译码
         * - mv3: 值字段未经过译码
         */
        const val DimensionIndexFormat_MV2 = "mv2"

        const val DimensionIndexFormat_MV3 = "mv3"

        /**
         * New dimension index stores use mv3, whose value fields are kept without decoding.
         */
        const val Current_DimensionIndexFormat: String = DimensionIndexFormat_MV3

        /**
         * 数据仓库格式。
         *
         * - dk: 包含dk的维度仓库
         * - rk2: Int[][]表
         * - rk: Int[][][]表
         */
        const val DimensionDataFormat_DK = "dk"

        const val DimensionDataFormat_RK = "rk"

        const val DimensionDataFormat_RK2 = "rk2"

    }
}
