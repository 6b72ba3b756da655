/*
 * Wraps a query reader so it yields distinct rows, choosing the filter by how many selected
 * dimension fields belong to the real query.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.computingEngine.dynamicCalc.AbstractDistinctQueryWrapper
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.QueryNextProxyReader

fun IQueryReader.distinct(
    pool: ByteBufferResourcePool,
    cube: Cube,
    distinctQueryWrapper: AbstractDistinctQueryWrapper
): IQueryReader {
    if (distinctQueryWrapper.ignoreDistinct) return this
    try {
        val query = distinctQueryWrapper.realQuery
        val selectDimFields = selectFields
            .filterIsInstance<IDimensionSelectField>()
            .filter { query.dimensions.contains(it.dimension) }
        // Throws when no selected dimension field belongs to the query.
        require(selectDimFields.size >= 1)
        val filter: IIterator =
            if (selectDimFields.size == 1) SingleDistinctFilter(
                this,
                selectDimFields[0],
                query
            ) else DistinctQueryReader(this, pool, cube, query, selectDimFields.toTypedArray())
        return QueryNextProxyReader(this, filter)
    } catch (ex: Exception) {
        // On any failure while building the wrapper, closes the source reader before rethrowing.
        this.close()
        throw ex
    }
}
