/*
 * Creates the real simple member collection on first use, then passes every call on to that one
 * collection.
 */
package kd.bos.olapServer2.metadata.extend

import kd.bos.olapServer2.metadata.MemberCollection

internal class LazyInitializedSimpleMemberCollection(private val real : IExtendDimension,
                                                     private val members: MemberCollection): ISimpleMemberCollection{
    @Volatile
    private var _initCache : ISimpleMemberCollection? = null
    /**
     * Double-checked locking: the volatile read is a fast path without a lock, and the second null
     * check inside synchronized makes sure only one thread creates the collection.
     */
    private fun initCache() = _initCache ?: synchronized(this) { _initCache
            ?: real.createSimpleMembers().apply {
                // The member set is reset before the cache is published, so the fast path only
                // returns a collection the members already hold.
                members.resetSimpleMembers(this)
                _initCache = this
            }
    }

    override fun indexToName(index: Int): String {
        return initCache().indexToName(index)
    }

    override fun nameToIndex(name: String) = initCache().nameToIndex(name)

    override fun getOrAdd(name: String): Int {
        return initCache().getOrAdd(name)
    }

    override val count get() = initCache().count
    override val removeCount get() = initCache().removeCount
}
