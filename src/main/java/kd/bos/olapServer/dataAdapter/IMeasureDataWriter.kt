/*
 * Takes one measure's values through write, with flush and close to finish.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

interface IMeasureDataWriter : Closeable {
    fun write(value: Any?)

    fun flush()
}
