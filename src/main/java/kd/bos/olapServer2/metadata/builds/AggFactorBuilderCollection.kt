/*
 * Keeps AggFactorBuilder views over an XObjectList, can be filled from built factors, and turns
 * them back into AggFactor objects. build chooses between two result layouts depending on how many
 * factors the collection holds.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.AggFactorCollectionByColumn
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class AggFactorBuilderCollection(xObjectList: XObjectList) : MetadataBuilderCollection<AggFactorBuilder>(xObjectList, { AggFactorBuilder(it) }) {


    fun from(source: Collection<AggFactor>) {
        source.forEach {
            // Each source factor is wrapped in a new builder and appended in source order; entries
            // already present are kept.
            this.add(AggFactorBuilder(it))
        }
    }

    fun build(members: MemberCollection): Collection<AggFactor> {
        // large factor lists are stored column-wise
        if (this.size > 512) {
            val col = AggFactorCollectionByColumn(members)
            val writer = col.createWriter()
            this.forEach {
                writer.add(it.x.id, members[it.name], it.id, it.aggOperator)
            }
            // Flushed only after every factor has been added and before the column collection is
            // returned.
            writer.flush()
            return col
        } else {
            return this.map {
                it.build(
                    members
                )
            }
        }
    }

}
