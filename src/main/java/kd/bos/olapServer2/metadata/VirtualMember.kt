/*
 * Base for members that exist only at query time, with no stored identity, so reading xId or
 * globalID throws. Every other property describes a dynamically calculated member with no aliases,
 * builtin fields, proxies or mask, and an aggregation shield rule of All.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID
import kd.bos.olapServer2.common.NotSupportedException

abstract class VirtualMember(position: Int, parentPointer: IMetadataPointer<out Dimension>)
    : Member(position, parentPointer) {
    override val xId: Int
        get() = throw NotSupportedException("VirtualMember($name:$position) not support xId.")
    override val globalID: UUID
        get() = throw NotSupportedException("VirtualMember($name:$position) not support globalID.")

    override val aliases: Collection<String>
        get() = emptyList()

    override val storageType: MemberStorageTypes
        get() = MemberStorageTypes.DynamicCalc

    override val builtinFields: BuiltinFieldCollection
        get() = BuiltinFieldCollection.empty

    override val aggShieldRule: AggShieldRule
        get() = AggShieldRule.All

    override val aggShieldRuleMasker: IAggShieldRuleMasker? get() = null

    override val proxyMembers: IProxyMemberList
        get() = EmptyProxyMemberList
}
