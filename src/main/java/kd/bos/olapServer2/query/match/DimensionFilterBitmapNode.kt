package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.query.models.DimensionFilter

/**
 * 维度过滤器
 */
class DimensionFilterBitmapNode(bitmap: AbstractMatchBitmap, val filter:DimensionFilter): FilterBitmapNode(bitmap,emptyList())
