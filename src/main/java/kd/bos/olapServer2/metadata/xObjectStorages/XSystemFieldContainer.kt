/*
 * Keeps a process-wide registry that maps integer ids to XField descriptors, with at most one
 * field per id. Ids below 3000 go into a fixed array slot, ids of 10000 or more go into an
 * IntHashMap, and ids in between are rejected. Each typed register helper builds an XField with
 * its own type, nullability and default, then passes it to the one synchronized register. tryGet
 * first runs a one-time initialization that reads a field from each of many builder types, and
 * only then looks up the id.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.util.UUID

import kd.bos.olapServer2.collections.IntHashMap
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.BitMapCubeDataLockScopesBuilder
import kd.bos.olapServer2.metadata.CubeDataLockScopesBuilder
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggFactorBuilder
import kd.bos.olapServer2.metadata.builds.AggFunExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer2.metadata.builds.AggTagExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.BlackWhiteScopeBuilder
import kd.bos.olapServer2.metadata.builds.BuiltinFieldBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.DateScopeBuilder
import kd.bos.olapServer2.metadata.builds.DateValueSlowEvolvingSetBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.builds.DiscretePointScopeBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.MeasureBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.PartitionBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilderV2
import kd.bos.olapServer2.metadata.builds.PiecewisePairBuilder
import kd.bos.olapServer2.metadata.builds.PropertyValueBuilder
import kd.bos.olapServer2.metadata.builds.SimpleLevelPartitionBuilder
import kd.bos.olapServer2.metadata.builds.SliceScopeBuilder
import kd.bos.olapServer2.metadata.builds.SliceScopeV2Builder
import kd.bos.olapServer2.metadata.builds.SlowEvolvingExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.SlowEvolvingProfileBuilder
import kd.bos.olapServer2.metadata.builds.SlowEvolvingSetBuilder
import kd.bos.olapServer2.metadata.builds.ValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.XDimensionFilterBuilder
import kd.bos.olapServer2.metadata.builds.XValidSetBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer2.tools.Res

object XSystemFieldContainer {
    /**
     * Direct-indexed table for low ids: the index equals the id, so id 42 lives at slot 42 and no
     * hashing is needed.
     */
    private val _systemIdObjects: Array<XField?> = arrayOfNulls<XField>(3000)
    /**
     * Sparse store, reached only for ids of 10000 and above.
     */
    private val _idObjects: IntHashMap<XField> = IntHashMap<XField>()

    private fun containsKey(id: Int): Boolean {
        // Uses the same 3000 bound as register and tryGet to pick the store, e.g. id 2999 checks
        // the array and id 3000 checks the map.
        val v: XField? = if (id < _systemIdObjects.size) _systemIdObjects[id] else _idObjects.get(id)
        return (v != null)
    }

    /**
     * Synchronized so the duplicate check and the store happen as one step, and two concurrent
     * registrations of one id cannot both succeed.
     */
    @Synchronized
    fun register(field: XField): XField {
        val id = field.id
        // Rejects negative ids before they can index the array.
        require(id >= 0)
        // A repeated id throws instead of overwriting, so the first registration of an id is the
        // one that stays.
        if (containsKey(id)) throw NotSupportedException("replace id $id")
        if (id < _systemIdObjects.size) {
            _systemIdObjects[id] = field
        } else {
            // Ids from 3000 to 9999 fail here: 5000 is neither below 3000 nor at least 10000.
            require(id >= 10000) { Res.xSystemFieldContainer_1 }
            _idObjects.set(id, field)
        }
        // Returns the same instance it stored, so callers can keep it as a constant.
        return field
    }

    fun register(name: String, id: Int, type: XFieldType, allowNull: Boolean, defaultValue: Any?): XField {
        return register(XField(name, id, type, allowNull, defaultValue))
    }

    /**
     * Int32 field that is not nullable, with 0 as its default.
     */
    fun registerIntField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.Int32, false, 0))
    }

    fun registerIntField(name: String, id: Int, defaultValue: Int): XField {
        return register(XField(name, id, XFieldType.Int32, false, defaultValue))
    }

    /**
     * Nullable string whose default is null; registerNotNullStringField is the non-nullable
     * variant.
     */
    fun registerStringField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.String, true, null))
    }

    fun registerUUIDField(name: String, id: Int, defaultValue: UUID): XField {
        return register(XField(name, id, XFieldType.UUID, false, defaultValue))
    }

    fun registerByteArrayField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.ByteArray, true, null))
    }

    fun registerNotNullStringField(name: String, id: Int, defaultValue: String = ""): XField {
        return register(XField(name, id, XFieldType.String, false, defaultValue))
    }

    fun registerBooleanField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.Boolean, false, false))
    }

    fun registerXObjectField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.XObject, true, null))
    }

    fun registerXObjectListField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.List, false, null))
    }

    /**
     * Differs from registerXObjectField only in allowNull being false.
     */
    fun registerNotNullXObjectField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.XObject, false, null))
    }

    fun tryGet(id: Int): XField? {
        // Every lookup runs initialization first, even for ids that were never registered, so a
        // miss is reported only after all builder fields have loaded. Once the state is 2, no lock
        // is taken.
        if (initState != 2) initSystem()
        // Same split as register: the array for ids below 3000, the map otherwise.
        return if (id < _systemIdObjects.size) {
            _systemIdObjects[id]
        } else {
            _idObjects.get(id)
        }
    }

    /**
     * 0 means not started, 1 means in progress and 2 means done. Because the field is volatile, a
     * thread that reads 2 also sees the registrations written before that value was set.
     */
    @Volatile
    private var initState = 0

    // Touching each builder's field forces its companion to load and register its system fields.
    private fun initSystem() {
        synchronized(this) {
            // Rejects re-entrant initialization while registration is in progress.
            require(
                initState != 1
            )
            // Checked again under the lock, because another thread may have finished
            // initialization while this one waited.
            if (initState != 2) {
                // Set before any builder is touched. If builder loading calls tryGet on this
                // thread, the reentrant lock lets it back in and the require above then fails.
                initState = 1
                CubeBuilder.NAME_FIELD
                DimensionBuilder.NAME_FIELD
                MeasureBuilder.NAME_FIELD
                MemberBuilder.NAME_FIELD
                ExpressionUnitBuilder.TYPE_FIELD
                PartitionBuilder.TYPE_FIELD
                DimensionPartitionBuilder.DIMENSIONS_FIELD
                AggShieldRuleBuilder.NAME_FIELD
                AggShieldRuleBlackListBuilder.ITEMS_FIELD
                AggExpressionUnitBuilder.FACTORS_FIELD
                AggFactorBuilder.NAME_FIELD
                PropertyValueBuilder.NAME_FIELD
                AggShieldRuleDataPartitionBuilder.PAST_PERIODS_FIELD
                XFileStorage.XMeta_XRootObjects_Field
                ValidDataRuleBuilder.NAME_FIELD
                XDimensionFilterBuilder.DIMENSION_FIELD
                DefaultValidDataRuleBuilder.VALIDSETS_FIELD
                XValidSetBuilder.FILTERITEMS_FIELD
                CubeDataScopeBuilder.NAME_FIELD
                DiscretePointScopeBuilder.DIMENSIONS_FIELD
                SliceScopeBuilder.SLICES_FIELD
                BlackWhiteScopeBuilder.BLACKS_FIELD
                PiecewiseExpressionUnitBuilder.EXPRESSIONS_FIELD
                PiecewiseExpressionUnitBuilderV2.BASE_EXPRESSION_FIELD
                PiecewisePairBuilder.NAME_FIELD
                SliceScopeV2Builder.DIMENSIONS_FIELD
                SimpleLevelPartitionBuilder.DIMENSION_FIELD
                BitMapCubeDataLockScopesBuilder.DATASCOPES_FIELD
                CubeDataLockScopesBuilder.TYPE_FIELD
                AggTagExpressionUnitBuilder.TAGS_FIELD
                AggFunExpressionUnitBuilder.AGG_OPERATOR_EXPRESSION_FIELD
                SlowEvolvingExpressionUnitBuilder.BASE_EXPRESSION_FIELD
                SlowEvolvingProfileBuilder.MEMBER_NAME_FIELD
                SlowEvolvingSetBuilder.TYPE_FIELD
                DateValueSlowEvolvingSetBuilder.DATE_MODEL_FIELD
                BuiltinFieldBuilder.INT_C0_FIELD
                DateScopeBuilder.START_DATE_FIELD
                // Set only after every builder read above has completed.
                initState = 2
            }
        }
    }
}
