/*
 * A range whose size is read from a supplier on every access and may only grow; a smaller reading
 * fails the require.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

class DynamicIntRange(override val start: Int, private val getSize: () -> Int) : IIntRange {

    private var oldSize: Int = getSize.invoke()

    override val size: Int
        get() = getSize.invoke().also {
            require(it >= oldSize) { "Old size is $oldSize, the new size $it could not less than it." }
            oldSize = it
        }
}
