/*
 * Predicate that selects slow-evolving profile builders whose member name and property both match
 * the given member and profile item.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataSources.SlowEvolvingProfileMetadataItem
import kd.bos.olapServer2.metadata.builds.SlowEvolvingProfileBuilder

class ProfileBuilderMatcher(private val memberName: String, private val profileItem: SlowEvolvingProfileMetadataItem) : Function1<SlowEvolvingProfileBuilder, Boolean> {

    override fun invoke(it: SlowEvolvingProfileBuilder): Boolean {
        return it.memberName == memberName && it.property == profileItem.propertyName
    }
}
