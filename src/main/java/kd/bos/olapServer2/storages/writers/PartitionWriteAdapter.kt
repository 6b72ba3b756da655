package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.IDimensionKeysWriter
import kd.bos.olapServer.dataAdapter.IMeasureDataWriter
import kd.bos.olapServer.dataAdapter.IPartitionWriteAdapter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeResourcePool

/**
 * Writes the dimension keys and the measure values of one partition straight into its resource
 * pool.
 */
class PartitionWriteAdapter(val partitionKey: String, private val metadata: Cube, private val resourcePool: CubeResourcePool) : IPartitionWriteAdapter {

    override fun createDimensionKeysWriter(): IDimensionKeysWriter {
        return DimensionKeysWriter(DimensionKeysWriterType, resourcePool)
    }

    /**
     * name is the name of a measure of the cube; an unknown name throws.
     */
    override fun createMeasureDataWriter(name: String): IMeasureDataWriter {
        return MeasureDataWriter(MeasureDataWriterType, metadata.measures[name], resourcePool)
    }

    companion object {
        const val DimensionKeysWriterType = "DimensionKeysWriter.v2"
        const val MeasureDataWriterType = "MeasureDataWriter.v2"
    }
}
