/*
 * Virtual member collection with no members: count is zero, lookups by index or name throw, and
 * tryGet and contains report absence.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

object EmptyVirtualMemberCollection : MetadataCollection<Member>() {

    override val count: Int
        get() = 0

    override fun get(index: Int): Member {
        // Any index is out of range because count is 0.
        throw Res.getIndexOutOfBoundsException(Res.metadataCollectionException_2, index, count)
    }

    override fun get(name: String): Member {
        throw Res.getRuntimeException(Res.metadataCollectionException_3, name)
    }

    override fun tryGet(name: String): Member? {
        return null
    }

    override fun contains(name: String): Boolean {
        return false
    }
}
