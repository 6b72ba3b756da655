/*
 * Holds the member builders of one dimension on top of an XObjectList and converts them to and
 * from a built MemberCollection. from fills the list from an existing collection. build then turns
 * each builder into a Member in parallel, and endBuild finishes each non-light member against the
 * cube before resetting the collection's cache. Fixed numbers tie each builder to a position:
 * repairFixedNumber and resetFixedNumber assign indexes, and sortByFixedNumber reorders by
 * originalFixedNumber. Deleted members stay in the list but are left out of name lookup and the
 * name index.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.collections.partitionParallelTask
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DirectPointer
import kd.bos.olapServer2.metadata.LightMember
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.NamedMap
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer2.tools.Res

class MemberBuilderCollection(items: XObjectList) : MetadataBuilderCollection<MemberBuilder>(items, { MemberBuilder(it) }) {
    // Used in error messages; it reads the owning dimension's name field and casts it to String.
    override val parentName: String
        get() = "Dimension[${items.owner.getValue(DimensionBuilder.NAME_FIELD) as String}]"

    override fun onAdding(name: String, newItem: MemberBuilder) {
        super.onAdding(name, newItem)

        // add calls onAdding before appending, so each new builder has its global ID repaired
        // before it joins the list.
        newItem.repairGlobalID()
    }

    fun repairFixedNumber() {
        // Partitions of 131072 indexes run on ComputingTask.executor, and each index belongs to
        // exactly one partition. Builders whose isSettableFixedNumber is false get their index as
        // fixedNumber; the others keep their value.
        partitionParallelTask(0, size, 131072, ComputingTask.executor) { start, end ->
            for (i in start until end) {
                val item = this[i]
                if (!item.isSettableFixedNumber) {
                    item.fixedNumber = i
                }
            }
        }
    }
    // Sequential, and unconditional for every builder, unlike repairFixedNumber.
    fun resetFixedNumber() {
        for (i in 0 until size) {
            this[i].fixedNumber = i
        }
    }

    fun repairGlobalID() {
        for (item in this) {
            item.repairGlobalID()
        }
    }

    fun sortByFixedNumber() {
        val errIndex = isCorrectFixedNumber()
        if (errIndex >= 0) {//如果位置已有序则无需重排
            // For example, original numbers 2,0,1 become 0,1,2 and pass the check. Duplicates or
            // gaps such as 0,2,3 leave index 1 mismatched and make the next check throw.
            sortBy { it.originalFixedNumber }

            val errIndex2 = isCorrectFixedNumber()
            if (errIndex2 >= 0) {//排序后仍然不合格，则抛出异常
                throw Res.getRuntimeException(Res.memberBuilderCollectionException_1,
                        parentName,
                        errIndex2,
                        get(errIndex2).name,
                        get(errIndex2).originalFixedNumber)
            }
        }
    }

    // Returns -1 when every builder's originalFixedNumber equals its position, otherwise the index
    // of a mismatch that some partition found. Each partition stops at its first mismatch and
    // skips scanning once result is set.
    private fun isCorrectFixedNumber(): Int {
        var result = -1
        partitionParallelTask(0, size, 131072, ComputingTask.executor) { start, end ->
            if (result < 0) {

                for (index in start until end) {
                    if (this[index].originalFixedNumber != index) {
                        if (result < 0 || result > index) {
                            result = index
                        }
                        return@partitionParallelTask
                    }
                }
            }
        }
        return result
    }

    override fun isMe(item: MemberBuilder, name: String): Boolean {
        // Deleted builders never match, so a live member is found even if a deleted one has the
        // same name.
        return super.isMe(item, name) && !item.isDeleted
    }

    override fun createNameIndexes(): NamedMap<MemberBuilder> {
        val nameIndexes = NamedMap<MemberBuilder>(size) { it.name }
        for (item in this) {
            if (!item.isDeleted) {//仅非已删除成员才放在索引中
                nameIndexes.add(item)
            }
        }
        return nameIndexes
    }

    fun from(source: MemberCollection, session: XObjectSession?) {
        val sourceArray = source.unsafeAsArray()

        // The list is sized to source.nextUnusedPosition, and slot i is filled with the underlying
        // object of a new MemberBuilder wrapping sourceArray[i].
        items.unsafeInit(source.nextUnusedPosition) { list ->
            partitionParallelTask(0, list.size, 65536, ComputingTask.executor) { start, end ->
                for (i in start until end) {
                    val member = sourceArray[i]
                    list[i] = MemberBuilder(member).x
                }
            }
            // Registration with the session runs after the parallel fill has written each slot.
            if (session != null) {
                for (xItem in list) {
                    session.addObjectOnOpen(xItem!!)
                }
            }
        }
    }

    fun build(dimension: Dimension): MemberCollection {
        // One DirectPointer to the dimension is shared by every built member and by the returned
        // collection.
        val parentPointer = DirectPointer(dimension)
        val items = this.items

        val array = arrayOfNulls<Member>(items.size)

        partitionParallelTask(0, items.size, 65536, ComputingTask.executor) { start, end ->
            for (i in start until end) {
                array[i] = MemberBuilder(items[i]).build(parentPointer)
            }
        }
        // The cast relies on each partition having written its slots of array.
        return MemberCollection(array as Array<Member>, parentPointer)
    }

    fun endBuild(cube: Cube, members: MemberCollection) {
        // A member's position indexes this collection, so each non-light member is finished by the
        // builder at the same index. LightMember entries are skipped.
        for (mb in members) {
            if (mb is LightMember) {
                continue
            }
            this[mb.position].endBuild(cube, mb)
        }
        members.resetCache()

        // Runs only after resetCache, with the cube supplied for the date scope tree evolution.
        with(MemberCollection) { members.buildDateScopeTreeEvolution(cube) }
    }
}
