/*
 * Answers queries from only the rows added to a sandbox. A member filter becomes a NumberSetFilter
 * over the member positions, which is applied to the added rows' dimension list. Index scanning
 * and row validity treat every row as valid.
 */
package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.collections.VirtualImmutableListLong
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.AllValidQueryBitmap
import kd.bos.olapServer2.query.IQueryResourceContainer

class SandboxBitmapResourceContainer(
	private val sandboxInputRowList: SandboxInputRowList
) : IQueryResourceContainer {

	/**
	 * Read once at construction, so rows added later do not change the filter size chosen below.
	 */
	val count: Long = this.sandboxInputRowList.addedDataCount


	override fun getImmutableBitmap(dimension: Dimension, members: Collection<Member>): IImmutableBitmap {
		// For example, count 20000 gives 1048576, count 500 gives 16384, and count 5 gives 64.
		val staticCount = if (this.count > 10000) {
			1048576
		} else if (this.count > 7) {
			16384
		} else {
			64
		}
		val matcher = NumberSetFilter(staticCount)

		for (member in members) {
			matcher.add(member.position)
		}

		return VirtualImmutableListLong(this.sandboxInputRowList.getAddedDataDimensionList(dimension), matcher.whiteListFilter)
	}

	override fun getIndexScanner(dimension: Dimension, members: Collection<Member>): IIndexScanner {
		// The members are not used, so the scanner always covers all rows.
		return AllValidQueryBitmap.indexScanner
	}

	override fun getRowValidQueryBitmap(): IImmutableBitmap {
		return AllValidQueryBitmap
	}

	override fun getDimensionList(dimension: Dimension): IImmutableListInt {
		return this.sandboxInputRowList.getAddedDataDimensionList(dimension)
	}

	override fun getMeasureList(measure: Measure): IImmutableList<Any> {
		return this.sandboxInputRowList.addedDataMeasureList
	}
}
