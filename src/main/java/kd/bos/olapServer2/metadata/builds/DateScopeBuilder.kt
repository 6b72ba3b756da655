/*
 * Builds date scopes whose name, start date and end date are stored as fields of an XObject. Each
 * builder turns these into a DateScope that takes its date value getter from the dimension
 * collection passed to build.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.DateScope
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class DateScopeBuilder : CubeDataScopeBuilder {

    constructor(x: XObject) : super(x)

    /**
     * Chains to the no-argument constructor, so select runs before the dates are written.
     */
    constructor(startDate: Int, endDate: Int) : this() {
        this.startDate = startDate
        this.endDate = endDate
    }

    @JsonCreator
    constructor() : super(XObject()) {
        select(this)
    }

    /**
     * Copies an existing DateScope into a new builder, writing its fields inside XObject.loading
     * with the source's xId.
     */
    constructor(source: DateScope) : super(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            name = source.name
            startDate = source.startDate
            endDate = source.endDate
        }
    }

    /**
     * Uses the XObject's id as the scope id.
     */
    override fun build(dimensions: DimensionCollection): CubeDataScope =
        DateScope(x.id, name, startDate, endDate, dimensions.dateValueGetter)

    var startDate by x.property().int(START_DATE_FIELD)
    var endDate by x.property().int(END_DATE_FIELD)

    companion object {

        val START_DATE_FIELD: XField = XSystemFieldContainer.registerIntField("startDate", 2101, -1)
        val END_DATE_FIELD: XField = XSystemFieldContainer.registerIntField("endDate", 2102, Int.MAX_VALUE)

    }
}
