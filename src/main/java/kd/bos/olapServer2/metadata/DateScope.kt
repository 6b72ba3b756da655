/*
 * Defines a cube data scope that accepts dimension keys by a date value read through an
 * IDateValueGetter, within the range from startDate up to but not including endDate.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.expressions.IDateValueGetter

class DateScope(xId: Int, name :String ,val startDate : Int, val endDate : Int, private val dateValueGetter: IDateValueGetter) : CubeDataScope(xId,name) {

    constructor(startDate: Int, endDate: Int, dateValueGetter: IDateValueGetter) : this(-1, "", startDate, endDate, dateValueGetter)

    /**
     * When startDate is equal to or after endDate, no value can pass test, so the scope reports
     * itself disabled.
     */
    override val enabled: Boolean
        get() = startDate < endDate

    override fun containsMember(dimension : Dimension, member : Member) : Boolean {
        throw NotSupportedException()
    }

    /**
     * Member checks have no meaning for a date range: this one reports no match, while
     * containsMember and containsDimension throw.
     */
    override fun containsAnyMember(dimension : Dimension, members: Collection<Member>) : Boolean {
        return false
    }

    override fun containsDimension(dimension: Dimension): Boolean {
        throw NotSupportedException()
    }

    /**
     * With startDate 100 and endDate 200, a key whose date value is 199 passes, and one at 200
     * fails.
     */
    override fun test(t: IDimensionKeys): Boolean {
        val dateValue = dateValueGetter.getDateValue(t)
        return (this.startDate <= dateValue) && (dateValue < this.endDate)
    }
}
