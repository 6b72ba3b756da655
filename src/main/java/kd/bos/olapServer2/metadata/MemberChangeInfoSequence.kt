/*
 * Lazily turns incoming member items into change records, building each one only as the sequence
 * is iterated and again on every new iteration. Missing storageType or aggShieldRule properties
 * become empty strings, and a value of any type other than String fails the cast.
 * fillFactorsOrPieceWise completes each record before it is yielded.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataSources.MemberMetadataItem

internal fun MemberMetadataCommand.getChangeInfoList(changeItems: Array<MemberMetadataItem>): Sequence<MemberMetadataCommand.MemberChangeInfo> =
        sequence {
            for (memberItem in changeItems) {
                val memberName = memberItem.name
                val storageType = memberItem.properties["storageType"] as String?
                val aggShieldRule = memberItem.properties["aggShieldRule"] as String?
                val info = this@getChangeInfoList.MemberChangeInfo(memberName, storageType ?: "", aggShieldRule ?: "")
                fillFactorsOrPieceWise(memberItem, info)
                yield(info)
            }
        }
