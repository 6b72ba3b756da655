/*
 * Rebuilds a cube workspace while dropping chosen kinds of data, named by property keys that match
 * DataTypes entries. ignoreKey drops keys that the aggregation shield stored filter or the
 * valid-data filter rejects. ignoreValue sorts each value into a type and drops the enabled ones.
 * Pending DS cache tasks are removed first, and the DS cache is fully rebuilt at the end.
 */
package kd.bos.olapServer2.metadata

import java.math.BigDecimal

import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder

import org.decimal4j.immutable.Decimal6f

internal class DeleteDynamicDataCubeWorkspaceRebuilder(
    olapWorkspace: OlapWorkspace,
    source: CubeWorkspace,
    private val propertyBag: PropertyBag
) : CubeWorkspaceRebuilder(olapWorkspace, source) {

    /**
     * Indexed by DataTypes ordinal; true means data of that type is dropped.
     */
    private val ignoreArray = BooleanArray(DataTypes.entries.size)

    init {
        require(this.propertyBag.size > 0) { "repair rebuild error,please at least set one delete property." }

        // 触发过滤的数据，一定都是非普通数据
        propertyBag.keys.forEach {
            // Only a value equal to "true" enables a type; a key that is not a DataTypes name
            // makes valueOf throw IllegalArgumentException.
            if (propertyBag[it] == "true") {
                this.ignoreArray[DataTypes.valueOf(it).ordinal] = true
            }
        }

        // Normal data must stay enabled, or every ordinary value would be dropped.
        require(!this.ignoreArray[DataTypes.Normal.ordinal])
    }

    private var _storedFilter: StoredFilter? = null
    /**
     * Built from targetCube on first use and then cached, so the shield rules are read once per
     * rebuilder.
     */
    private val storedFilter: StoredFilter
        get() {
            var result = _storedFilter
            if (result == null) {
                result = AggShieldRuleFilterBuilder(this.targetCube).storedFilter
                _storedFilter = result
            }

            return result
        }

    private var _validFilter: IDimensionKeysFilter? = null
    /**
     * Cached the same way as storedFilter, from the target cube's valid-data rules.
     */
    private val validFilter: IDimensionKeysFilter
        get() {
            var result = _validFilter
            if (result == null) {
                result = this.targetCube.validDataRules.validFilter
                _validFilter = result
            }

            return result
        }

    override fun ignoreKey(key: IDimensionKeys): Boolean {
        // A key is dropped when DynamicValue is on and the stored filter rejects it, or when
        // InvalidData is on and a real valid filter rejects it; AlwaysTrueDimensionKeysFilter is
        // skipped, since it accepts every key.
        return (this.ignoreArray[DataTypes.DynamicValue.ordinal] && !this.storedFilter.match(key))
                || (this.ignoreArray[DataTypes.InvalidData.ordinal]
                && this.validFilter != AlwaysTrueDimensionKeysFilter
                && !this.validFilter.match(key))
    }

    override fun ignoreValue(value: Any?): Boolean {
        return if (this.propertyBag.keys.isEmpty()) {
            false
        } else if (value === undefined) {
            // The undefined marker is dropped whatever types are enabled.
            true
        } else {
            // Zero is checked per numeric type, and BigDecimal uses compareTo, so 0.00 counts as
            // zero; any other type, such as Double, is classed Normal and kept.
            val type = when (value) {
                null -> DataTypes.NullValue
                is Int -> if (value == 0) DataTypes.ZeroValue else DataTypes.Normal
                is Long -> if (value == 0L) DataTypes.ZeroValue else DataTypes.Normal
                is Decimal6f -> if (value == Decimal6f.ZERO) DataTypes.ZeroValue else DataTypes.Normal
                is BigDecimal -> if (value.compareTo(BigDecimal.ZERO) == 0) DataTypes.ZeroValue else DataTypes.Normal
                is String -> if (value == "") DataTypes.EmptyValue else DataTypes.Normal
                else -> DataTypes.Normal
            }

            // For example, a Long 0 with ZeroValue set to true is dropped, while a Long 5 is
            // Normal and kept.
            this.ignoreArray[type.ordinal]
        }
    }

    /**
     * Deleting data never moves dimension members.
     */
    override fun hasMemberPositionChanged(dimensionName: String): Boolean {
        return false
    }


    enum class DataTypes {
        Normal,
        EmptyValue,
        NullValue,
        ZeroValue,
        DynamicValue,
        InvalidData
    }

    override fun beforeRebuild() {
        DSCacheRebuilder.removeAllTasks(source)
    }

    /**
     * The predicate accepts everything, so DS results are recomputed for the whole rebuilt cube.
     */
    override fun endRebuild() {
        // 全量DS预计算
        DSCacheRebuilder.rebuildAll(this.olapWorkspace, this.olapWorkspace.getCubeWorkspace(this.source.metadata.name)) { true }
    }
}
