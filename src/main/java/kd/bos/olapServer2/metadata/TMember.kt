package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

/**
 * A temporary member built straight from a builder, for checks made while metadata is being
 * edited. It has no agg shield rule, and its expression is used as given, without expansion.
 */
class TMember(
    override val xId: Int,
    override val name: String,
    override val aliases: Collection<String>,
    fixedNumber: Int,
    override val globalID: UUID,
    parentPointer: IMetadataPointer<out Dimension>,
    override val storageType: MemberStorageTypes,
    private val original: ExpressionUnit?,
    override val proxyMembers: IProxyMemberList,
    override val builtinFields: BuiltinFieldCollection
) : Member(fixedNumber, parentPointer) {

    override val aggShieldRule: AggShieldRule
        get() = AggShieldRule.All

    override val aggShieldRuleMasker: IAggShieldRuleMasker?
        get() = null

    override fun tryGetOriginal(): ExpressionUnit? = original

    override fun tryGetExpandedExpression(scenarioType: ScenarioTypes): ExpressionUnit? {
        return if (storageType == MemberStorageTypes.Stored) null else original
    }
}
