/*
 * Base node of a tree that pairs each filter with its match bitmap and child nodes.
 */
package kd.bos.olapServer2.query.match

abstract class FilterBitmapNode(val bitmap: AbstractMatchBitmap, val children: List<FilterBitmapNode>) {
}
