/*
 * A thread-safe stack built on compare-and-swap rather than locks. push links a new node in front
 * of the head with an Unsafe compare-and-swap on _head, and tryPop unlinks the head the same way.
 * tryPop then claims the node's value with a second compare-and-swap that sets it to null. gc
 * clears values in place with that same value swap, so a value goes either to one popper or to
 * closeFunc, never to both. Cleared nodes stay linked until popped; size and forEach ignore them.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

class LockFreeStack<T : Any?> {
    
    @Volatile
    private var _head: Node<T>? = null
    
    /**
     * value is volatile and set to null once claimed by tryPop or gc; a node whose value is null
     * still sits in the chain but counts as empty.
     */
    private class Node<T : Any?>(var next: Node<T>?, @Volatile var value: T?)
    
    fun push(item: T) {
        var spin: SpinWait? = null
        val node = Node(null, item)
        var iterations = 0
        while (true) {
            val head = _head
            node.next = head
            // Succeeds only if no other thread moved the head since it was read; on failure the
            // loop re-reads the head and relinks node.next.
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, node))
                break
            
            // The first 200 failed attempts retry at once; on the 201st failure a SpinWait is
            // created, and every later failure calls its spinOnce before retrying.
            if (spin === null) {
                if (++iterations > 200) {
                    spin = SpinWait()
                }
                continue
            }
            spin.spinOnce()
        }
    }
    
    
    fun tryPop(): T? {
        var spin: SpinWait? = null
        var iterations = 0
        var result: T? = null
        while (true) {
            val head = _head
            if (head == null) {
                result = null
                break
            }
            // Unlinking alone does not take the value: gc may have nulled it already, or may win
            // the value swap below, and in both cases the loop goes on to pop the next node.
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, head.next)) {
                result = head.value
                if (result != null) {
                    // the value may already have been taken by gc
                    if (Bits.unsafe.compareAndSwapObject(head, valueOffset, result, null) == false)
                        result = null
                    else
                        break
                }
                continue
            }
            if (spin === null) {
                if (++iterations > 200) {
                    spin = SpinWait()
                }
                continue
            }
            spin.spinOnce()
        }
        return result
    }
    
    /**
     * Snapshots the nodes that hold values, then visits them from the bottom of the stack towards
     * the head. A value is passed to closeFunc only if its swap to null wins, so it cannot also be
     * returned by tryPop; the nodes themselves stay linked.
     */
    fun gc(condition: (T) -> Boolean, closeFunc: (T) -> Unit) {
        val closeItems = ArrayList<Node<T>>(size)
        var node = _head
        while (node != null) {
            val result = node.value
            if (result != null)
                closeItems += node
            node = node.next
        }
        for (i in closeItems.lastIndex downTo 0) {
            node = closeItems[i]
            val result = node.value
            if (result != null && condition.invoke(result)) {
                if (Bits.unsafe.compareAndSwapObject(node, valueOffset, result, null)) {
                    closeFunc.invoke(result)
                }
            }
        }
    }
    
    fun forEach(action: (T) -> Unit) {
        var node = _head
        while (node != null) {
            val result = node.value
            if (result != null)
                action(result)
            node = node.next
        }
    }
    
    /**
     * Walks the whole chain and counts only nodes that still hold a value; under concurrent use
     * the count may already be stale.
     */
    val size: Int
        get() {
            var result = 0
            var node = _head
            while (node != null) {
                if (node.value != null)
                    result++
                node = node.next
            }
            return result
        }
    
    /**
     * Checks only the head, so a stack whose nodes were all emptied by gc still reports non-empty
     * although tryPop would return null.
     */
    val isEmpty: Boolean get() = _head == null
    
    companion object {
        /**
         * Field offsets used by the Unsafe swaps are resolved once by field name, so the names
         * "value" and "_head" must match the declared fields.
         */
        private val valueOffset = Bits.unsafe.objectFieldOffset(Node::class.java.getDeclaredField("value"))
        private val headOffset = Bits.unsafe.objectFieldOffset(LockFreeStack::class.java.getDeclaredField("_head"))
    }
}
