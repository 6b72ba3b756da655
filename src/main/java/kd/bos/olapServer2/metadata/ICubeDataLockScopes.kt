/*
 * Describes cube data lock scopes as a predicate over dimension keys, with queries for which
 * dimensions and members the scopes cover and for the names of the scopes that a key falls in.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.IntHashSet
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys

import java.util.function.Predicate

interface ICubeDataLockScopes : Predicate<IDimensionKeys> {
    fun contains(dimension: Dimension): Boolean
    fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean
    fun getContainsAnyMemberScopeNames(
        dimension: Dimension,
        members: Collection<Member>
    ): IntHashSet
    val dimensionKeysFilter: IDimensionKeysFilter
    fun getLockScopeNames(key: IDimensionKeys): Array<String>
}
