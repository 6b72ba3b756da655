/*
 * Lock scope set that covers nothing: every query answers false or empty, and its dimension key
 * filter rejects every key.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.IntHashSet
import kd.bos.olapServer2.computingEngine.AlwaysFalseDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys

object EmptyCubeDataLockScopes : ICubeDataLockScopes {
    override val dimensionKeysFilter: IDimensionKeysFilter
        get() = AlwaysFalseDimensionKeysFilter

    override fun getLockScopeNames(key: IDimensionKeys): Array<String> = emptyArray()

    override fun contains(dimension: Dimension): Boolean = false

    override fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean = false

    override fun getContainsAnyMemberScopeNames(dimension: Dimension, members: Collection<Member>): IntHashSet
            = IntHashSet()

    /**
     * Predicate form of the same rule: no key ever falls inside a lock scope.
     */
    override fun test(t: IDimensionKeys): Boolean = false
}
