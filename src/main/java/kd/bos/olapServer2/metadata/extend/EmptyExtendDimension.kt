/*
 * Null-object dimension extension: both creating simple members and getting tags always throw
 * NotSupportedException.
 */
package kd.bos.olapServer2.metadata.extend

import kd.bos.olapServer2.common.NotSupportedException

object EmptyExtendDimension : IExtendDimension{
    override fun createSimpleMembers(): ISimpleMemberCollection {
        throw NotSupportedException()
    }

    override fun getTags(): Nothing {
        throw NotSupportedException()
    }
}
