/*
 * Predicate that reports whether an aggregation factor builder's name appears in the given set of
 * dropped member names.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.AggFactorBuilder

class AggFactorNameFilter(private val dropMember: java.util.HashSet<String>) : Function1<AggFactorBuilder, Boolean> {
    override fun invoke(it: AggFactorBuilder): Boolean {
        return dropMember.contains(it.name)
    }
}
