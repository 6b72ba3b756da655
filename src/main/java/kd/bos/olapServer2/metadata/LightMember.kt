/*
 * A minimal stored member that keeps only an id, a name, a global ID, its number and its parent
 * pointer, and answers every other Member property with a fixed default: shield rule All, no
 * masker, no aliases, empty built-in fields and proxy members, and no expressions.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

class LightMember(
    override val xId: Int,
    private val Name: String,
    fixedNumber: Int,
    globalID: UUID,
    parentPointer: IMetadataPointer<out Dimension>
) : Member(fixedNumber, parentPointer) {
    /**
     * The global ID is split into two longs, and each read of globalID builds a new UUID from
     * them.
     */
    private val _globalIDMostSigBits: Long
    private val _globalIDLeastSigBits: Long
    override val globalID: UUID
        get() = UUID(_globalIDMostSigBits, _globalIDLeastSigBits)
    override val name: String
        get() = Name
    override val aggShieldRule: AggShieldRule
        get() = AggShieldRule.All
    override val aggShieldRuleMasker: IAggShieldRuleMasker?
        get() = null
    override val aliases: Collection<String>
        get() = emptyList()
    override val builtinFields: BuiltinFieldCollection
        get() = BuiltinFieldCollection.empty
    override val proxyMembers: IProxyMemberList
        get() = EmptyProxyMemberList
    override val storageType: MemberStorageTypes
        get() = MemberStorageTypes.Stored

    /**
     * No expression is held, so this lookup yields null for every scenario type, as tryGetOriginal
     * does.
     */
    override fun tryGetExpandedExpression(scenarioType: ScenarioTypes): ExpressionUnit? {
        return null
    }

    override fun tryGetOriginal(): ExpressionUnit? {
        return null
    }

    init {
        _globalIDMostSigBits = globalID.mostSignificantBits
        _globalIDLeastSigBits = globalID.leastSignificantBits
    }
}
