/*
 * Builds a date-value slow-evolving set from an XObject holding two not-null string fields: a date
 * model and the items as JSON. The build method passes both, with the object's id, to
 * DateValueSlowEvolvingSet.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.ISlowEvolvingSet
import kd.bos.olapServer2.metadata.expressions.DateValueSlowEvolvingSet
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class DateValueSlowEvolvingSetBuilder : SlowEvolvingSetBuilder {

    constructor(x: XObject) : super(x)

    /**
     * Serves as the Jackson creator: it makes an empty XObject and calls select on this builder.
     */
    @JsonCreator
    constructor() : super(XObject()) {
        select(this)
    }

    /**
     * Copies a built set back into a builder, writing its fields inside XObject.loading with the
     * source's xId.
     */
    constructor(source: DateValueSlowEvolvingSet) : super(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            dateModel = source.dateModel
            itemsJson = source.itemsJson
        }
    }

    var dateModel by x.property().string(DATE_MODEL_FIELD)

    var itemsJson by x.property().string(ITEMS_JSON_FIELD)

    override fun build(): ISlowEvolvingSet = DateValueSlowEvolvingSet(x.id, dateModel, itemsJson)

    companion object {

        val DATE_MODEL_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("dateModel", 2001)
        val ITEMS_JSON_FIELD: XField =
            XSystemFieldContainer.registerNotNullStringField("itemsJson", 2002)

    }
}
