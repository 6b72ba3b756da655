/*
 * Shared replication node contract: startable, closeable, reports display info and current LSN.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable

interface IReplicationNode : Closeable {
    fun start()
    fun getDisplayInfo(): HashMap<String, Any>
    val currentLSN: Long
    fun isDirty(preLSN: Long): Boolean
}
