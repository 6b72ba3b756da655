/*
 * Holds one date band for proxy lookup: the lowest date value it covers and the member ID it maps
 * to, shown as [lowerLimit, memberID].
 */
package kd.bos.olapServer2.metadata

class DateValueMemberIDPair(
    val lowerLimit: Int,
    var memberID: Int
) {
    override fun toString(): String {
        return "[${this.lowerLimit}, ${this.memberID}]"
    }
}
