/*
 * Sealed base for the members of a dimension, identified by their position in that dimension and
 * compared by that position plus the identity of the owning dimension. The expression accessors
 * wrap the nullable try methods and turn a missing expression into a not-supported exception that
 * names the member. realStorageType resolves DynamicCalcAndStored to a concrete storage kind for a
 * scenario, and the companion packs a member's location into a long key.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.tools.Res

sealed class Member(
        val position: Int,
        parentPointer: IMetadataPointer<out Dimension>) : IAliasedItem, IMetadataItem {

    /**
     * Delegated to parentPointer, so each read goes through the pointer's getValue.
     */
    val dimension: Dimension by parentPointer

    abstract val xId: Int

    val caption: String
        get() {
            throw RuntimeException();
        }


    val description: String
        get() {
            throw RuntimeException();
        }


    abstract val globalID: UUID


    inline val fixedNumber: Int
        get() = position

    // Deleted members keep their old position encoded as -(position + 1)
    val originalFixedNumber: Int
        get() = if (fixedNumber < 0) -fixedNumber - 1 else fixedNumber

    /**
     * A negative position marks a deleted member, so position -4 is deleted and its
     * originalFixedNumber is 3.
     */
    inline val isDeleted: Boolean
        get() = fixedNumber < 0

    abstract val aggShieldRule: AggShieldRule

    abstract val aggShieldRuleMasker: IAggShieldRuleMasker?

    abstract val proxyMembers: IProxyMemberList

    abstract val builtinFields: BuiltinFieldCollection

    abstract fun tryGetOriginal(): ExpressionUnit?

    abstract val storageType: MemberStorageTypes

    abstract fun tryGetExpandedExpression(scenarioType: ScenarioTypes): ExpressionUnit?

    val expandedExpression: ExpressionUnit
        get() {
            // Uses the DSAsDynamicCalc scenario, so this matches
            // getExpandedExpression(ScenarioTypes.DSAsDynamicCalc).
            val u = tryGetExpandedExpression(ScenarioTypes.DSAsDynamicCalc);
            return u ?: throw Res.getNotSupportedException(Res.expressionMetadataContainerException_2, name);
        }

    fun getExpandedExpression(scenarioType: ScenarioTypes): ExpressionUnit {
        val u = tryGetExpandedExpression(scenarioType)
        return u?:throw Res.getNotSupportedException(Res.expressionMetadataContainerException_2, name)
    }

    /**
     * Since && binds tighter than ||, Stored always stays Stored and DynamicCalc always stays
     * DynamicCalc, while DynamicCalcAndStored becomes Stored only under DSAsStored and DynamicCalc
     * under any other scenario.
     */
    fun realStorageType(scenarioType: ScenarioTypes): MemberStorageTypes {
        return if (storageType == MemberStorageTypes.Stored || scenarioType == ScenarioTypes.DSAsStored && storageType == MemberStorageTypes.DynamicCalcAndStored) MemberStorageTypes.Stored else MemberStorageTypes.DynamicCalc
    }

    val originalExpression: ExpressionUnit
        get() {
            val u = tryGetOriginal()
            return u ?: throw Res.getNotSupportedException(Res.expressionMetadataContainerException_2, name)
        }

    /**
     * True only for DynamicCalc or DynamicCalcAndStored members whose original expression is
     * piecewise, and false when tryGetOriginal returns null.
     */
    val enabledRuleExpression: Boolean
        get() = storageType.isCalculated && tryGetOriginal() is PiecewiseExpressionUnit

    val isSimpleMember: Boolean
        get() = this is SimpleMember

    val isALLMember: Boolean
        get() = this is ALLMember

    val isVirtualMember: Boolean
        get() = this is VirtualMember

    /**
     * Members at the same position in different dimensions share a hash, and equals then separates
     * them by comparing dimension identity.
     */
    override fun hashCode(): Int {
        return fixedNumber
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) true else if (other !is Member) false else other.fixedNumber == fixedNumber && other.dimension === dimension
    }

    override fun toString(): String {
        return "Member[$position]:$name"
    }

    companion object {
        const val NULL_FIXED_NUMBER = 0
        val Null = "null"

        /**
         * Combines the dimension's position and this member's position into one long key through
         * LongMapKeyConverter.
         */
        val Member.indexKeyId: Long
            get() = LongMapKeyConverter.indexKeyToLong(dimension.position, this.position)
    }
}
