/*
 * Holds one aggregation factor (an optional id, a required name and an operator) as fields of an
 * XObject, and turns it into an AggFactor once a member collection is given. The operator is
 * stored in the XObject by its enum name but appears in JSON as its one-character code through a
 * private getter and setter, while the aggOperator property itself is hidden from Jackson. Copying
 * from a built AggFactor runs inside XObject.loading with the source's xId and takes the name from
 * the factor member.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSetter

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class AggFactorBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {

    @JsonCreator
    constructor() : this(XObject())

    constructor(source: AggFactor) : this(XObject()) {
        XObject.loading(x, source.xId) {
            this.id = source.id
            this.name = source.factor.name
            this.aggOperator = source.operator
        }
    }

    /**
     * Read with getValueWithNull, so an unset id comes back as null and build passes that null on
     * to AggFactor.
     */
    var id: String?
        get() = x.getValueWithNull(ID_FIELD) as String?
        set(value) {
            x.setValue(ID_FIELD, value)
        }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(name) {
            x.setValue(NAME_FIELD, name)
        }

    /**
     * The XObject keeps the enum name as a String, and each read maps that string back through
     * AggOperators.getOperator.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var aggOperator: AggOperators
        get() = AggOperators.getOperator(x.getValue(AGGOPERATOR_FIELD) as String)
        set(value) {
            x.setValue(AGGOPERATOR_FIELD, value.name)
        }

    /**
     * JSON carries the operator as its Char code; setOperator maps the code back and stores the
     * enum name, so both forms come from one stored value.
     */
    @JsonGetter
    private fun getOperator(): Char = aggOperator.code

    @JsonSetter
    private fun setOperator(value: Char) {
        this.aggOperator = AggOperators.getOperator(value)
    }

    /**
     * The AggFactor keeps this XObject's id as well as the optional id, and the member is found by
     * name in the supplied collection.
     */
    fun build(members: MemberCollection): AggFactor = AggFactor(x.id, members[name], id, aggOperator)

    override fun toString(): String {
        return "[${name}:${id}]${aggOperator}"
    }


    companion object {
        val ID_FIELD = XSystemFieldContainer.registerStringField("id", 501)
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 502)
        /**
         * Registered with "PLUS" as the default value, the same enum name the aggOperator setter
         * stores for AggOperators.PLUS.
         */
        val AGGOPERATOR_FIELD = XSystemFieldContainer.registerNotNullStringField("aggOperators", 503, "PLUS")
    }
}
