/*
 * Maps a dimension key to a proxy member ID by finding the date band that its date value falls in,
 * where each band is a lower limit paired with a member ID.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.expressions.IDateValueGetter

internal class DateScopeProxyMemberList(
    private val dateValueGetter: IDateValueGetter,
    private val proxyMembers: Array<DateValueMemberIDPair>
) :
    IProxyMemberList {
    init {
        // 有序化
        if (this.proxyMembers.size > 1) {
            // Sorts the caller's array in place, highest lower limit first, so the first match in
            // getProxyMember is the narrowest band.
            proxyMembers.sortByDescending { it.lowerLimit }
        }

        // The lowest band must start at -1 to act as the catch-all; an empty array throws here on
        // last().
        require(this.proxyMembers.last().lowerLimit == -1)
    }

    override fun getProxyMember(key: IDimensionKeys): Int {
        val currentValue = dateValueGetter.getDateValue(key)

        for (item in this.proxyMembers) {
            // With limits 300, 100 and -1, a value of 150 skips 300 and returns the member for
            // 100; a value below -1 matches nothing and throws.
            if (currentValue >= item.lowerLimit) {
                return item.memberID
            }
        }

        throw RuntimeException()
    }
    override fun iterator(): Iterator<Int> {
        // Yields the member IDs in the sorted, descending-limit order.
        return this.proxyMembers.map<DateValueMemberIDPair, Int> { it.memberID }.iterator()
    }
}
