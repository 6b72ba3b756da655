/*
 * XMember is a dimension member that carries its identity, storage type, aggregation shield rule,
 * proxy members and an optional original expression. Each scenario's expanded expression is built
 * on demand and kept in the member's MetadataCache. Resetting the original expression drops both
 * scenario entries, so the next request rebuilds them. Expansion runs through a private dependency
 * container. It wraps only the members whose storage type needs calculation in the requested
 * scenario, and each wrapper reads and writes that member's cache entry. When the dimension uses
 * tree evolution, nothing is built here: the cache must already hold a TreeEvolvingExpressionUnit.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.TreeEvolvingExpressionUnit
import kd.bos.olapServer2.tools.StringValidator

class XMember(
        override val xId: Int,
        override val name: String,
        override val aliases: Collection<String>,
        fixedNumber: Int,
        globalID : UUID,
        parentPointer: IMetadataPointer<out Dimension>,
        override val storageType: MemberStorageTypes,
        override val builtinFields: BuiltinFieldCollection

) : Member(fixedNumber, parentPointer) {
    /**
     * Checks run only when tracing is enabled and the position is non-negative. The null member at
     * position 0 may use the reserved Null name, compared ignoring case, and every other name must
     * pass StringValidator.
     */
    init {
        if(DebugContext.traceEnabled && position>=0){
            // Both halves of the UUID must be nonzero.
            require(globalID.mostSignificantBits!=0L && globalID.leastSignificantBits!=0L)

            when {
                this.isNull -> if (!Member.Null.equals(name, true)) {
                    StringValidator.validateMember(name)
                }
                else -> StringValidator.validateMember(name)
            }
        }
    }

    /**
     * The UUID is kept as two longs, and the globalID getter builds a new UUID from them on each
     * read.
     */
    private val _globalIDMostSigBits = globalID.mostSignificantBits
    private val _globalIDLeastSigBits = globalID.leastSignificantBits

    private val isNull: Boolean get() = position == 0

    val cache = MetadataCache()

    private val _aggShieldRule = LazyInitializedValue<AggShieldRule>()
    private var _aggShieldRuleMasker: IAggShieldRuleMasker? = null
    private var _proxyMembers : IProxyMemberList = EmptyProxyMemberList
    override val globalID :UUID get() = UUID(_globalIDMostSigBits, _globalIDLeastSigBits)

    override val aggShieldRule: AggShieldRule get() = _aggShieldRule.value

    /**
     * The masker is created from the current rule on first read and then stored. Under
     * AggShieldRule.All the result is null and is not stored, so every read repeats the check.
     */
    override val aggShieldRuleMasker: IAggShieldRuleMasker?
        get() = _aggShieldRuleMasker ?: this.lazyLoadAggShieldRuleMasker()

    override val proxyMembers : IProxyMemberList get() = _proxyMembers

    private fun lazyLoadAggShieldRuleMasker(): IAggShieldRuleMasker? {
        val newRule = _aggShieldRule.value
        if (newRule === AggShieldRule.All) {
            return null
        }
        return newRule.createAggShieldMemberRule(this).let {
            _aggShieldRuleMasker = it
            it
        }
    }

    /**
     * Clearing the masker makes the next read rebuild it from the new rule.
     */
    fun resetAggShieldRule(newValue: AggShieldRule) {
        _aggShieldRule.value = newValue
        _aggShieldRuleMasker = null
    }

    fun resetProxyMembers(newValue: IProxyMemberList) {
        _proxyMembers = newValue
    }



    /**
     * Both scenario expansions are derived from the original expression, so both cache entries are
     * removed.
     */
    fun resetOriginalExpression(expression: ExpressionUnit?) {
        this._originalExpression.value = expression
        cache.removeCache(ScenarioTypes.DSAsStored)
        cache.removeCache(ScenarioTypes.DSAsDynamicCalc)
    }


    private val _originalExpression = LazyInitializedValue<ExpressionUnit?>()

    override fun tryGetOriginal() : ExpressionUnit?{
        return _originalExpression.value
    }


    /**
     * A Stored member never expands. Under DSAsStored a DynamicCalcAndStored member counts as
     * stored and returns null. Under DSAsDynamicCalc any non-Stored member expands.
     */
    override fun tryGetExpandedExpression(scenarioType: ScenarioTypes) : ExpressionUnit?{
        if(storageType== MemberStorageTypes.Stored)
            return null
        return when(scenarioType){
            ScenarioTypes.DSAsStored -> when(storageType){
                MemberStorageTypes.DynamicCalc-> getOrBuildExpandedExpression(ScenarioTypes.DSAsStored)
                MemberStorageTypes.DynamicCalcAndStored->null
                else-> throw NotSupportedException()
            }
            ScenarioTypes.DSAsDynamicCalc -> getOrBuildExpandedExpression(ScenarioTypes.DSAsDynamicCalc)
        }
    }

    private fun getOrBuildExpandedExpression(scenarioType: ScenarioTypes):ExpressionUnit{
        require(storageType== MemberStorageTypes.DynamicCalc
                || storageType== MemberStorageTypes.DynamicCalcAndStored)
        {
            this.toString()+" storageType do not support to expand expression. "+storageType
        }

        // Without tree evolution the expansion runs at most once per scenario. Otherwise a missing
        // entry, or one of another type, throws RuntimeException.
        if(dimension.treeEvolutionScopeModel== TreeEvolutionScopeModel.None){
            // Builds the expanded expression once per scenario and keeps it in the cache.
           return cache.getOrPutCache<ExpressionUnit>(scenarioType) {
                AggUnitDependencyContainer(scenarioType).getExpandedUnit(this)
            }
        }else{
            val v= cache.tryGetCache(scenarioType)
            return v as?TreeEvolvingExpressionUnit ?:
            throw RuntimeException()
        }
    }



    /**
     * Adapts one member in one scenario for the dependency container. The original expression
     * falls back to an AggExpressionUnit of the member when none is set.
     */
    private class WrapExpressionMetadata : IWrapAggUnit {
        val member: XMember
        private var _expandedExpression: ExpressionUnit? = null
        private val scenarioType: ScenarioTypes


        override var expandedExpression: ExpressionUnit?
            get() {
                // The first cache hit is copied into the field, and later reads use the field.
                if(_expandedExpression ==null){
                    val v= member.cache.tryGetCache(scenarioType) as ExpressionUnit?
                    if(v != null) _expandedExpression=v
                }
                return _expandedExpression
            }
            set(value) {
                // The setter rejects null and writes through to the member's cache, which
                // getOrPutCache and tryGetCache read later.
                requireNotNull(value)
                _expandedExpression = value
                member.cache.putCache(scenarioType,value)
            }


        override val original: ExpressionUnit
            get() = member.tryGetOriginal()?:AggExpressionUnit(member)


        constructor(member: XMember, scenarioType: ScenarioTypes) {
            this.member = member
            this.scenarioType=scenarioType
        }


        override var expanding: Boolean = false
    }

    private class AggUnitDependencyContainer(
            private val scenarioType: ScenarioTypes) : AbstractAggUnitDependencyContainer<WrapExpressionMetadata>() {
        /**
         * Returning null leaves a member unwrapped, and a LightMember is always skipped. Under
         * DSAsDynamicCalc both calculated types are wrapped, while under DSAsStored only
         * DynamicCalc is wrapped.
         */
        override fun createWrapAggUnit(member: Member): WrapExpressionMetadata? {
            if (member is LightMember) {
                return null
            }
            if (member !is XMember)
                throw NotSupportedException ("not support member type: " + member::class.java.canonicalName)

            val memberStoreType= member.storageType


            return when(scenarioType){
                ScenarioTypes.DSAsDynamicCalc -> when(memberStoreType){
                    MemberStorageTypes.Stored -> null
                    MemberStorageTypes.DynamicCalc,
                    MemberStorageTypes.DynamicCalcAndStored ->WrapExpressionMetadata(member, scenarioType)
                }
                ScenarioTypes.DSAsStored -> when(memberStoreType){
                    MemberStorageTypes.Stored,
                    MemberStorageTypes.DynamicCalcAndStored ->null
                    MemberStorageTypes.DynamicCalc-> WrapExpressionMetadata(member,scenarioType)
                }
            }
        }
    }

}
