/*
 * Abstract expression unit that wraps a base expression and only reacts to the property names
 * parsed from a tag string. Subclasses supply the members and profiles that change over time, and
 * decide through recheckFactor how an aggregation operator changes when observed values change.
 * dimensionSlowEvolvingProfiles keeps only the target dimension's profiles whose property is
 * observed, grouped by member.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.SlowEvolvingProfile
import kd.bos.olapServer2.metadata.TagDefinitionCollection

/**
 * Base class for units that wrap another expression unit and are driven by slow-evolving profiles.
 */
abstract class SlowEvolvingExpressionUnit<out TExpressionUnit : ExpressionUnit>
protected constructor(xId : Int, target : Member, val baseExpression : TExpressionUnit, val observedPropertyNames:String)
    : ExpressionUnit(xId, target){
    /**
     * Construction fails with IllegalArgumentException unless the name string has at least one
     * character.
     */
    init { require(observedPropertyNames.any()) }

    private val _observedPropertyNameSet = TagDefinitionCollection.splitTags(observedPropertyNames).toSet()
    fun isObservedPropertyName(propertyName : String) : Boolean{
        return _observedPropertyNameSet.contains(propertyName)
    }

    abstract fun getSlowEvolvingMembers(): Iterator<Member>
    abstract fun getSlowEvolvingProfiles(member: Member): List<SlowEvolvingProfile>
    /**
     * Recomputed on every read, so each access filters and groups the dimension's profiles again.
     */
    protected val dimensionSlowEvolvingProfiles get() = target.dimension.slowEvolvingProfiles.filter { isObservedPropertyName(it.property) }.groupBy{ it.member }

    abstract fun recheckFactor(factorMember: Member, originalOpt : AggOperators, propertyName : String, newValue: Any?):AggOperators
    abstract fun recheckFactor(factorMember: Member, originalOpt : AggOperators, changedValues: List<KeyValueEntry<String, Any?>>):AggOperators

    override fun toString(): String {
        return baseExpression.toString()
    }

    /**
     * Reports calculated for every key, whatever the key holds.
     */
    override fun isCalculated(key : IDimensionKeys) = true
}
