/*
 * Maps each member collection to its virtual member collection; getOrAdd creates one on first use,
 * while tryGet never creates.
 */
package kd.bos.olapServer2.metadata

class VirtualMemberContext {
    private val context = hashMapOf<MemberCollection, VirtualMemberCollection>()

    fun getOrAdd(owner: MemberCollection): VirtualMemberCollection =
            context.getOrPut(owner) { VirtualMemberCollection(owner) }

    fun tryGet(owner: MemberCollection) = context[owner]
}
