/*
 * Proxy member list with no members: iteration yields nothing, and any proxy lookup throws a
 * RuntimeException.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IDimensionKeys

object EmptyProxyMemberList : IProxyMemberList {
    override fun getProxyMember(key: IDimensionKeys): Int {
        throw RuntimeException()
    }

    override fun iterator(): Iterator<Int> = emptyIntArray.iterator()

}
