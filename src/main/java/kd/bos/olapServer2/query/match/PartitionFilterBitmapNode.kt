/*
 * A FilterBitmapNode that is always built with no children and also keeps an optional filter.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.query.models.Filter

internal class PartitionFilterBitmapNode(bitmap: AbstractMatchBitmap, val filter: Filter?) :
    FilterBitmapNode(bitmap, emptyList())
