package kd.bos.olapServer.dataAdapter

interface IPartitionReadAdapter {
    /**
     * The key of the partition, empty for a cube without partitions.
     */
    val partitionKey: String

    fun createDimensionKeysReader(): IDimensionKeysReader

    /**
     * One reader per stored measure.
     */
    fun createMeasureDataReaders(): Iterable<IMeasureDataReader>
}
