/*
 * Appends measure values to a mutable list from the pool's data storage; flush and close act only
 * when that list is Flushable or Closeable and otherwise do nothing.
 */
package kd.bos.olapServer2.storages.writers

import java.io.Closeable
import java.io.Flushable

import kd.bos.olapServer.dataAdapter.IMeasureDataWriter
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeResourcePool

class MeasureDataWriter(val type: String, measure: Measure, resourcePool: CubeResourcePool) : IMeasureDataWriter {

    private val list = resourcePool.dataStorage.createMutableStandardListMeasure(measure)

    override fun write(value: Any?) {
        list.add(value)
    }

    override fun flush() {
        val s = list as? Flushable
        s?.flush()
    }

    override fun close() {
        val s = list as? Closeable
        s?.close()
    }
}
