package kd.bos.olapServer2.query.match

/**
 * 与连接的过滤比特图节点
 */
class AndFilterBitmapNode(bitmap: AbstractMatchBitmap, children: List<FilterBitmapNode>) :
    FilterBitmapNode(bitmap, children)
