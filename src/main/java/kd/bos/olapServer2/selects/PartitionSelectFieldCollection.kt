/*
 * Rebinds every proxy field of a select collection to the reader of a given partition workspace
 * before that partition is read.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

object PartitionSelectFieldCollection {
    fun ISelectFieldCollection.updateProxyField(subWorkspace: PartitionCubeWorkspace, reader: QueryReader, querySession: QuerySession)
    {
        val cube: Cube = subWorkspace.metadata;
        val subDimensionCount= cube.dimensions.count;

        val marks= subWorkspace.partitionItem.markDimensionsAndMembers
        // Indexed by dimension position, with -1 meaning not fixed; marker dimensions sit past the
        // cube's own dimensions, so with 3 dimensions and one mark at position 3 the array has 4
        // slots and slot 3 holds the marked member.
        val fixedMembers= IntArray(subDimensionCount + marks.size) { -1 };
        marks.forEach { (markDimension: Dimension, markMember: Member) ->
            require(markDimension.position >= subDimensionCount)
            fixedMembers[markDimension.position]= markMember.position;
        }

        forEach { field->
            when (field) {
                is DimensionSelectFieldProxy -> {
                    val dim= field.dimension
                    val fixedMember= fixedMembers[dim.position]
                    // Marked dimensions return their fixed member without a reader field; the
                    // others read from the partition.
                    field.realField= if (fixedMember >= 0) FixedDimensionSelectField(dim, fixedMember) else reader.buildSelectField(dim, querySession);//没有分区标记维才建立真实访问器
                }
                is MeasureSelectFieldProxy -> {
                    field.realField= reader.buildSelectField(cube.measures[field.name])
                }
                is PartitionRowIndexSelectFieldProxy -> {
                    // The partition id goes into the proxy so that row indices from this reader
                    // are tagged with the partition.
                    field.partitionPosition= subWorkspace.partitionItem.id;
                    field.realField= reader.buildRowIndexSelectField()
                }
                else -> {
                    // Any other field type is rejected.
                    throw NotSupportedException()
                }
            }
        };
    }
}
