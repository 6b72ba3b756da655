package kd.bos.olapServer2.server

import java.io.Closeable

import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.replication.ReplicationContext

/**
 * The current replication node together with the config and context it was built from; switching
 * between master and slave replaces the proxy, keeping conf and context.
 */
class ReplicationNodeProxy(
        val conf: ReplicationConf,
        val value: IReplicationNode,
        val context: ReplicationContext
) : Closeable {

    override fun close() {
        value.close()
    }
}
