/*
 * Adds outMembers, whose default getter throws NotSupportedException, so an implementer must
 * override it before callers can use it.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Member

interface IDimensionSelectFieldV1 : IDimensionSelectField {
    val outMembers: Array<Member>
        get() = throw NotSupportedException()
}
