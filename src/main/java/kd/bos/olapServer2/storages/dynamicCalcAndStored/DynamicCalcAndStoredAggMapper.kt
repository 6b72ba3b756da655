/*
 * Wraps a MultiDimensionAggMapper built from the aggregation unit and a shield-rule masker derived
 * from the cube, and passes row-iterator builders straight through from it.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.metadata.Cube

class DynamicCalcAndStoredAggMapper(
	val cube: Cube,
	private val unit: MultiDimensionAggComputingUnit
) {
	/**
	 * The masker is built during construction, so cube must already be set; the property is
	 * declared first, so it is.
	 */
	private val proxy = MultiDimensionAggMapper(
		unit,
		createAggShieldRuleMasker(unit)
	)

	private fun createAggShieldRuleMasker(unit: MultiDimensionAggComputingUnit): AggShieldRuleMasker {
		val aggShieldRuleBuilder = AggShieldRuleFilterBuilder(cube)
		aggShieldRuleBuilder.scanForMultiDimensionAggOld(unit)
		return aggShieldRuleBuilder.aggShieldRuleMasker;
	}

	fun createMapRowIteratorBuilder(): MultiDimensionAggMapper.IMapRowIteratorBuilder {
		return proxy.createMapRowIteratorBuilder()
	}

	/**
	 * True when the unit has no axes to aggregate over.
	 */
	val isEmpty: Boolean
		get() = unit.axes.isEmpty();
}
