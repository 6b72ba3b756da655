/*
 * Delegates dimension and current to the wrapped field. outMembers casts the wrapped field to
 * IDimensionSelectFieldV1, which throws if it is not one.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class DimensionSelectFieldProxy(realField: IDimensionSelectField) : SelectFieldProxy<IDimensionSelectField>(realField), IDimensionSelectField, IDimensionSelectFieldV1 {
    override val dimension: Dimension
        get() = this.realField.dimension

    override val current: Int get() = this.realField.current

    override val outMembers: Array<Member> get() = (this.realField as IDimensionSelectFieldV1).outMembers
}
