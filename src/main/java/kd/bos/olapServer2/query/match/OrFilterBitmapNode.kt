/*
 * A FilterBitmapNode subtype holding a bitmap and child nodes, with no members of its own.
 */
package kd.bos.olapServer2.query.match

internal class OrFilterBitmapNode(bitmap: AbstractMatchBitmap, children: List<FilterBitmapNode>) :
    FilterBitmapNode(bitmap, children)
