/*
 * Implements a member that carries only a name, a fixed number and a parent pointer. It always
 * reports Stored storage, the All shield rule, and no aliases, builtin fields, masker, original or
 * expanded expression, or proxy members. Reading xId or globalID throws NotSupportedException
 * naming the member and its position.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

class SimpleMember(private val Name: String, fixedNumber: Int, parentPointer: IMetadataPointer<out Dimension>)
    : Member(fixedNumber, parentPointer) {

    override val name: String
        get() = Name

    override val xId: Int
        get() = throw NotSupportedException("SimpleMember(${name}:${position}) not support globalID.")

    override val globalID: UUID
        get() = throw NotSupportedException("SimpleMember(${name}:${position}) not support globalID.")

    override val aliases: Collection<String> get() = emptyList()

    override val storageType: MemberStorageTypes get() = MemberStorageTypes.Stored

    override val builtinFields: BuiltinFieldCollection get() = BuiltinFieldCollection.empty

    override fun tryGetOriginal(): ExpressionUnit? = null

    override val aggShieldRule: AggShieldRule get() = AggShieldRule.All

    override val aggShieldRuleMasker: IAggShieldRuleMasker? get() = null

    /**
     * Returns null for both scenario types, so callers never get an expansion for this member.
     */
    override fun tryGetExpandedExpression(scenarioType: ScenarioTypes): ExpressionUnit? = null

    override val proxyMembers: IProxyMemberList
        get() = EmptyProxyMemberList
}
