/*
 * Creates the writers of one partition: its dimension keys and each named measure.
 */
package kd.bos.olapServer.dataAdapter

interface IPartitionWriteAdapter {
    fun createDimensionKeysWriter(): IDimensionKeysWriter

    fun createMeasureDataWriter(name: String): IMeasureDataWriter
}
