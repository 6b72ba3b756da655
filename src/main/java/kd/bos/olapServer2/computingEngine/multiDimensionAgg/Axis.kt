/*
 * Holds, for one dimension, the expression units and the fixed members that make up an aggregation
 * axis. Units and fixed members are added freely, and check then requires at least one unit,
 * checks each unit, and freezes the fixed-member filter. Fixed members are kept in a
 * DimensionFilter, whose first and last members are also exposed.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res

class Axis(
        val dimension: Dimension,
        val matchBitmapType: MatchBitmapType = MatchBitmapType.Match
) {
    val units = mutableListOf<ExpressionUnit>()

    /**
     * True only for the Full and StoredFull bitmap types, and false for the default Match.
     */
    val isSelectAllStoredMembers get() = MatchBitmapType.Full == matchBitmapType || MatchBitmapType.StoredFull == matchBitmapType

    fun add(unit: ExpressionUnit) {
        units.add(unit)
    }

    private val _fixedMembers = DimensionFilter(dimension)

    val fixedMembers: Collection<Member> get() = _fixedMembers.members

    fun add(fixedMember: Member) {
        _fixedMembers.members.add(fixedMember)
    }

    fun addAll(fixedMembers: Collection<Member>) {
        _fixedMembers.members.addAll(fixedMembers)
    }


    /**
     * Throws a not-supported exception when no unit was added; the filter is frozen only after
     * every unit passes its own check.
     */
    fun check() {
        if (units.isEmpty()) {
            throw Res.getNotSupportedException(Res.axisException_1)
        }
        for (unit in units) {
            unit.check()
        }
        _fixedMembers.freeze()
    }

    val lastFixedMember: Member? get()=_fixedMembers.last
    val firstFixedMember:Member? get()=_fixedMembers.first

    override fun toString(): String {
        return "$dimension:$units"
    }


}
