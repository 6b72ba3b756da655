/*
 * Simplifies a boolean tree of filters (And, Or, dimension member sets, Full and Empty) in place
 * by applying rewrite steps that subclasses choose and order through getStepCount and getStep.
 * optimize walks the tree bottom-up. At each node the steps run in order until one returns a
 * replacement, which is spliced into the parent and walked again, so one rewrite can enable
 * others. The protected step functions hold individual rules, such as flattening nested
 * containers, merging filters on the same dimension and factoring shared terms out of an Or.
 * Temporary lists come from a stack-like pool taken at construction and handed back when optimize
 * finishes.
 */
package kd.bos.olapServer2.query.models

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.tools.Res

/**
 * filter is the root of the tree; optimize rewrites it in place and returns the resulting root,
 * which may be a different node or null when the whole tree is removed.
 */
abstract class AbstractModelOptimizer(val filter: Filter?) {

    /**
     * Taken once per optimizer; walk and the steps borrow lists from it and must release them in
     * reverse order of getList, because the pool works as a stack.
     */
    private val _listPool: ListPool = getOrCreateListPool()

    companion object {
        // NotChanged and NullResult carry the same value, but walk tells them apart by identity:
        // NotChanged moves on to the next step, while NullResult removes the node from its parent
        // with nothing in its place.
        private val NotChanged = ReplaceResult(null)
        private val NullResult = ReplaceResult(null)
        // Holds at most one full-size pool shared by all optimizers; it is null while an optimizer
        // owns it, so optimizers created meanwhile fall back to private pools.
        private val staticListPool = AtomicReference(ListPool(9))


        //Takes the shared pool if it is free, otherwise a small private one
        private fun getOrCreateListPool(): ListPool {
            return staticListPool.getAndSet(null) ?: ListPool(4)
        }


        //Only the shared (full-size) pool goes back
        private fun releaseListPool(listPool: ListPool) {
            // Private pools have capacity 4, so the capacity tells the shared one apart; deepClean
            // drops the filter references it still holds, and compareAndSet stores it only while
            // the slot is empty.
            if (listPool.capacity == 9) {
                listPool.deepClean()
                staticListPool.compareAndSet(null, listPool)
            }
        }
    }

    /**
     * Walks from the root and then hands the pool back, so the optimizer no longer owns it
     * afterwards.
     */
    fun optimize(): Filter? {
        val result = walk(filter)
        releaseListPool(_listPool)
        return result
    }

    /**
     * Post-order rewrite of one node: children first, then the steps. Returns the node itself if
     * no step applied, otherwise a replacement's walk result; for a non-root node that value is
     * ignored because replacements are already in the parent, but for the root it becomes the new
     * root.
     */
    private fun walk(current: Filter?): Filter? {
        if (current == null) return null
        if (current.hasChildren) {
            val filter = current as? ContainerFilter ?: throw NotSupportedException()
            // Children are copied first because walking a child can detach it from this container
            // or append new siblings, which would disturb iteration over the live children;
            // appended siblings are walked by the call that adds them.
            val children = getChildrenArray(filter)
            for (i in children.size - 1 downTo 0) {
                walk(children[i])
            }
            _listPool.release(children)
        }

        // Replacements are attached here; for the root it is null, so they are only walked, and
        // the non-null walk result with the highest index is returned.
        val container = current.parent

        for (stepIndex in 0 until getStepCount()) {
            val replaceFun = getStep(stepIndex)
            val result = replaceFun(current)
            // A step that hands back current itself counts as no change. Only the first step that
            // changes something runs, and each replacement is then walked from scratch, so every
            // step applies to it again.
            if (result != NotChanged && result.newChild != current) {
                // E.g. scissorsTreeStep on the inner And of And(And(a,b),c) returns newChildren
                // [a,b]: the inner And is removed, and a and b are appended to the outer And and
                // walked again.
                val newChildren = replaceChildren(result, container, current)
                var returnFilter: Filter? = null
                for (i in newChildren.size - 1 downTo 0) {
                    val f = walk(newChildren[i])
                    if (f != null && returnFilter == null) {
                        returnFilter = f
                    }
                }
                _listPool.release(newChildren)
                return returnFilter
            }
        }

        return current
    }

    protected abstract fun getStepCount(): Int
    protected abstract fun getStep(stepIndex: Int): (Filter) -> ReplaceResult

    /**
     * Detaches child, then appends newChild followed by newChildren to the container, so
     * replacements land after the existing siblings rather than at the child's old position. The
     * same nodes are returned in a pooled list that the caller releases.
     */
    private fun replaceChildren(result: ReplaceResult, container: ContainerFilter?, child: Filter): FilterList {
        val newChildren = _listPool.getList()
        val newChild = result.newChild
        container?.remove(child)
        newChild?.let {
            if (container != null) container.add(it)
            newChildren.add(it)
        }

        if (result.newChildren != null) {
            for (c in result.newChildren) {
                if (container != null) container.add(c)
                newChildren.add(c)
            }
        }
        return newChildren
    }

    /**
     * Snapshot of the container's children in a pooled list; the caller must release it.
     */
    private fun getChildrenArray(current: ContainerFilter): FilterList {
        val children = _listPool.getList()
        current.children.forEach() { children.add(it) }
        return children
    }

    //Empty container -> removed, container with a single child -> that child
    fun removeEmptyContainerStep(current: Filter): ReplaceResult {
        val container = current as? ContainerFilter
        if (container != null) {
            if (!container.hasChildren) {
                return NullResult
            }
            if (container.size == 1) {
                // The single child is read through a snapshot and detached, so walk can attach it
                // to the grandparent in the container's place.
                val children = getChildrenArray(container)
                val first = children[0]
                _listPool.release(children)
                container.remove(first)
                return ReplaceResult(first)
            }
        }
        return NotChanged
    }

    //Merges a dimension filter into an earlier sibling of the same dimension
    fun mergeSameDimensionStep(current: Filter): ReplaceResult {
        // Only earlier siblings are compared: reaching current first means none of them shares its
        // dimension, so a pair merges when the later one is visited. E.g. And(D{a,b,c}, D{b,c,d})
        // leaves D{b,c} in the first filter and removes the second; under Or the first becomes
        // D{a,b,c,d}.
        val parent = current.parent
        if (current is DimensionFilter && parent != null) {
            for (child in parent.children) {
                if (child === current) {
                    return NotChanged
                }
                if (child is DimensionFilter && child.dimension == current.dimension) {
                    when (parent) {
                        is AndFilter -> child.members.retainAll(current.members)
                        is OrFilter -> child.members.addAll(current.members)
                        else -> throw NotSupportedException()
                    }
                    return NullResult
                }
            }
            return NotChanged
        }
        return NotChanged
    }

    //An 'And' containing a dimension filter without members is replaced by that filter
    protected fun nullAndDimensionStep(current: Filter): ReplaceResult {
        // An empty member set makes the whole And select nothing, so that detached filter takes
        // the And's place; only the first such child is used.
        if (current is AndFilter) {
            for (elem in current.children) {
                if (elem is DimensionFilter && elem.members.isEmpty()) {
                    current.remove(elem)
                    return ReplaceResult(elem)
                }
            }
        }
        return NotChanged
    }

    //A dimension filter without members is dropped from an 'Or' with other children
    protected fun nullOrDimensionStep(current: Filter): ReplaceResult {
        // Dropping an empty selection from an Or leaves the result the same; the sole child of an
        // Or is kept so the Or is not emptied here.
        val parent = current.parent as? OrFilter
        if (current is DimensionFilter && parent != null && current.members.isEmpty()) {
            return if (current.parent != null && parent.size != 1) NullResult else NotChanged
        }
        return NotChanged
    }

    //A dimension filter selecting all stored members is dropped
    protected fun dealAllStep(current: Filter): ReplaceResult {
        if (current is DimensionFilter && isAllStoredMembers(current)) {
            return NullResult
        }
        return NotChanged
    }

    /**
     * True only when the filter holds every member that is not calculated and none that is. E.g.
     * with realCount 10 and 2 calculated members, 8 members pass the count check, and pass overall
     * only if the intersection with the calculated set, taken on the cloneWithoutFrozen result, is
     * empty. Dimensions supporting simple members never count.
     */
    private fun isAllStoredMembers(filter: DimensionFilter): Boolean {
        if (filter.dimension.isSupportSimpleMember) {
            return false
        }
        val members: MemberCollection = filter.dimension.members
        if (filter.members.size != members.realCount - members.isCalculatedMemberFilter.members.size) {
            return false
        }
        val clone = filter.cloneWithoutFrozen().members
        clone.retainAll(members.isCalculatedMemberFilter.members)
        return clone.size == 0
    }

    //(a and b) and (c and d) and e -> a and b and c and d and e
    protected fun scissorsTreeStep(current: Filter): ReplaceResult {
        // Nested containers of the same kind are associative, so the inner one's children are
        // copied, detached and returned as newChildren for walk to append to the outer one. The
        // inner node is removed because newChild is null. The array is built before release, since
        // release clears the list.
        if (current is ContainerFilter && (current is AndFilter && current.parent is AndFilter
                    || current is OrFilter && current.parent is OrFilter)) {
            val newChildren = _listPool.getList()
            for (child in current.children) {
                newChildren.add(child)
            }
            for (child in newChildren) {
                current.remove(child)
            }
            val array = newChildren.toTypedArray()
            _listPool.release(newChildren)
            return ReplaceResult(null, array)
        }
        return NotChanged
    }

    //Restricts dimension filters inside the 'Or' children to the members of sibling dimension filters
    protected fun andOrStep(current: Filter): ReplaceResult {
        // Sibling dimension filters are keyed by dimension name, so a later one with the same name
        // replaces an earlier one. Inside each Or child, a dimension filter with such a sibling is
        // intersected with the sibling's members, because the And already limits that dimension to
        // them.
        if (current is ContainerFilter && current is AndFilter) {
            var isChange = false
            val dimMap = HashMap<String, Filter>()
            val orFilterList = _listPool.getList()
            current.children.forEach() {
                if (it is DimensionFilter)
                    dimMap[it.dimension.name] = it
                if (it is ContainerFilter && it is OrFilter)
                    orFilterList.add(it)
            }
            for (orFilter in orFilterList) {
                // The Or is removed when each of its children is a dimension filter that, after
                // intersecting, has as many members as its sibling; an Or with no children stays
                // marked and is removed too. E.g. And(D{a,b}, Or(D{a,b,c})) trims the inner filter
                // to D{a,b} and drops the Or.
                var cutOrFilter = true
                for (grandson in orFilter.children) {
                    if (grandson is DimensionFilter) {
                        val beforeSize = grandson.members.size
                        val hasDim = dimMap[grandson.dimension.name] as DimensionFilter?
                        if (hasDim != null) {
                            grandson.members.retainAll(hasDim.members)
                            if (grandson.members.size != beforeSize)
                                isChange = true
                            if (grandson.members.size != hasDim.members.size) {
                                cutOrFilter = false
                            }
                        } else {
                            cutOrFilter = false
                        }
                    } else {
                        cutOrFilter = false
                    }
                }
                if (cutOrFilter) {
                    current.remove(orFilter)
                }
            }
            _listPool.release(orFilterList)
            // Returning current would count as no change in walk, so the children move into a new
            // AndFilter that replaces current and is walked again with all steps.
            if (isChange) {
                val result = AndFilter()
                val children = _listPool.getList()
                current.children.forEach { children.add(it) }
                children.forEach() { current.remove(it) }
                children.forEach() { result.add(it) }
                _listPool.release(children)
                return ReplaceResult(result, null)
            }
        }
        return NotChanged
    }

    //(a and b) or (a and c) -> a and (b or c)
    protected fun orDistributionStep(current: Filter): ReplaceResult {
        //will change Root
        if (current is OrFilter && current.size >= 2) {
            // Applies only when each child is a dimension filter or an And made solely of
            // dimension filters, with at least one And present; otherwise the Or is left as is.
            var noAndFlg = true
            val children = LinkedList<Filter>()
            for (child in current.children) {
                if (child !is AndFilter && child !is DimensionFilter) {
                    return NotChanged
                } else if (child is AndFilter) {
                    noAndFlg = false
                    for (son in child.children) {
                        if (son !is DimensionFilter) {
                            return NotChanged
                        }
                    }
                }
                children.add(child)
            }
            if (noAndFlg) {
                return NotChanged
            }

            // Folds the children left to right: leftNode holds the merged result so far and each
            // next child is merged into it with compareFilter.
            var leftNode: Filter? = children.pop()
            var otherNode: Filter = OrFilter()
            for ((index, item) in children.withIndex()) {
                if (leftNode == null) {
                    return NotChanged
                }

                // compareResult null means the pair could not be merged; a result with null
                // addElem means one side covers the other; both non-null means shared terms were
                // factored out.
                val (compareResult, addElem) = compareFilter(leftNode, item)
                if (compareResult == null) {
                    // A failed comparison detaches nothing, so failing on the first pair leaves
                    // the tree untouched. A later failure keeps the merged prefix and wraps it
                    // with the remaining children in a new Or that replaces current.
                    if (index == 0) {
                        return NotChanged
                    } else {
                        leftNode.parent?.remove(leftNode)
                        val tmp = OrFilter()
                        tmp.add(leftNode)
                        for (i in index until children.size) {
                            val tmpChild = children[i]
                            tmpChild.parent?.remove(tmpChild)
                            tmp.add(tmpChild)
                        }
                        return ReplaceResult(tmp, null)
                    }
                } else if (addElem == null) {
                    leftNode = compareResult
                } else {
                    // addElem is the Or of leftovers: a single leftover moves straight into the
                    // And of shared filters, otherwise the whole Or is nested in it. E.g. (D{a}
                    // and E{x}) or (D{a} and E{y}) becomes And(D{a}, E{x,y}).
                    otherNode = addElem
                    val temp = compareResult as ContainerFilter
                    if ((addElem as ContainerFilter).size == 1) {
                        val elem = addElem.children.iterator().next()
                        addElem.remove(elem)
                        temp.add(elem)
                    } else
                        temp.add(addElem)
                    leftNode = temp
                }
            }
            if (leftNode == null) {
                return NotChanged
            }

            // otherNode is still empty when no leftovers were produced, because no And pair merged
            // or one side reduced to a full filter; then dimension filters covering all stored
            // members add no restriction and are dropped, and if nothing is left the Or is removed
            // through NullResult.
            if ((otherNode as ContainerFilter).size == 0 && leftNode is ContainerFilter) {
                val removeChild = _listPool.getList()
                leftNode.children.forEach {
                    if (it is DimensionFilter && isAllStoredMembers(it))
                        removeChild.add(it)
                }
                removeChild.forEach { leftNode.remove(it) }
                _listPool.release(removeChild)
                if (leftNode.size == 0)
                    return NullResult
            }
            return ReplaceResult(leftNode, null)
        }
        return NotChanged
    }

    //Utility method for orDistributionStep
    private fun compareFilter(filterA: Filter, filterB: Filter): Pair<Filter?, Filter?> {
        // Dispatches by runtime type; the smart casts make each call resolve to a more specific
        // overload, with a lone dimension filter put first.
        if ((filterA !is DimensionFilter && filterA !is AndFilter) || (filterB !is DimensionFilter && filterB !is AndFilter))
            throw IllegalArgumentException(Res.format(Res.abstractModelOptimizer_1, filterA, filterB))


        if (filterA is DimensionFilter) {
            return compareFilter(filterA, filterB)
        } else if (filterB is DimensionFilter) {
            return compareFilter(filterB, filterA)
        }

        require(filterA is AndFilter && filterB is AndFilter)
        return compareFilter(filterA as ContainerFilter, filterB as ContainerFilter)
    }

    //At least one side is a single dimension filter
    private fun compareFilter(filterA: DimensionFilter, filterB: Filter): Pair<Filter?, Filter?> {
        // Two dimension filters: the one with at least as many members wins if it contains all the
        // other's, e.g. {a,b,c} against {a} returns the first. Against an And, the dimension
        // filter wins if the And has a child on the same dimension object holding a subset of its
        // members. The winner is detached; the second pair element is always null.
        var overrideFilter: Filter? = null
        if (filterB is DimensionFilter) {
            if (filterA.members.size >= filterB.members.size) {
                if (filterA.members.containsAll(filterB.members))
                    overrideFilter = filterA
            } else {
                if (filterB.members.containsAll(filterA.members))
                    overrideFilter = filterB
            }
        } else if (filterB is AndFilter) {
            for (child in filterB.children) {
                if (child is DimensionFilter && filterA.dimension === child.dimension) {
                    if (filterA.members.containsAll(child.members)) {
                        overrideFilter = filterA
                        break
                    }
                }
            }
        }
        if (overrideFilter != null) {
            overrideFilter.parent?.remove(overrideFilter)
        }
        return Pair(overrideFilter, null)
    }

    //Both have 'And' and Utility method for compareFilter(filterA: Filter, filterB: Filter)
    private fun compareFilter(filterA: ContainerFilter, filterB: ContainerFilter): Pair<Filter?, Filter?> {
        // A filterB child counts as shared only when its member set equals filterA's on that
        // dimension; a mismatched dimension is taken out of the map, so a later filterB child on
        // it cannot match.
        val dimMap = HashMap<Any, Filter>()
        filterA.children.forEach() {
            if (it is DimensionFilter)
                dimMap[it.dimension] = it
        }
        var temp: DimensionFilter? = null
        val removeChild = _listPool.getList()
        val sameDimName = HashSet<Any>()
        for (child in filterB.children) {
            if (child is DimensionFilter) {
                temp = dimMap[child.dimension] as DimensionFilter?
                if (temp != null && temp.members.containsAll(child.members) && child.members.containsAll(temp.members)) {
                    removeChild.add(child)
                    sameDimName.add(child.dimension)
                } else {
                    dimMap.remove(child.dimension)
                }
            } else {
                // Any non-dimension child aborts before anything is detached.
                return Pair(null, null)
            }
        }
        //The originally traversed set can't be changed in the loop
        removeChild.forEach {
            filterB.remove(it)
        }

        _listPool.release(removeChild)

        // The shared filters move from filterA into a new And, and both Ands are detached from
        // their parents, so they keep only the differing terms.
        if (sameDimName.isNotEmpty()) {
            val sameList = _listPool.getList()
            filterA.children.forEach() { if (it is DimensionFilter && sameDimName.contains(it.dimension)) sameList.add(it) }
            val sameNode = AndFilter()
            sameList.forEach { (it.parent as ContainerFilter).remove(it); sameNode.add(it) }
            _listPool.release(sameList)
            if (filterA.parent != null) {
                (filterA.parent as ContainerFilter).remove(filterA)
            }
            if (filterB.parent != null) {
                (filterB.parent as ContainerFilter).remove(filterB)
            }
            var diffNode = OrFilter()
            // If either remainder selects everything, (S and full) or (S and X) reduces to S, so
            // the diff Or is returned empty.
            if (isFullFilter(filterA) || isFullFilter(filterB)) {
                return Pair(sameNode, diffNode)
            } else {
                // A single leftover of filterA is unwrapped. A single dimension leftover of
                // filterB is unioned into a diff filter on the same dimension and then dropped,
                // e.g. E{x} and E{y} become E{x,y}.
                if (filterA.size == 1) {
                    val child = filterA.children.iterator().next()
                    filterA.remove(child)
                    if (child is OrFilter) {
                        diffNode = child
                    } else
                        diffNode.add(child)
                } else
                    diffNode.add(filterA)

                if (filterB.size == 1) {
                    val child = filterB.children.iterator().next()
                    filterB.remove(child)
                    if (child is DimensionFilter) {
                        for (elem in diffNode.children)
                            if (elem is DimensionFilter && child.dimension == elem.dimension) {
                                elem.members.addAll(child.members)
                                child.members.clear()
                                break
                            }
                        if (child.members.isNotEmpty())
                            diffNode.add(child)
                    } else {
                        diffNode.add(child)
                    }
                } else
                    diffNode.add(filterB)
            }
            return Pair(sameNode, diffNode)
        } else {
            return Pair(null, null)
        }
    }

    /**
     * An And or Or without children counts as full here; an And is full when all children are, an
     * Or when any child is, and a dimension filter when it covers all stored members.
     */
    private fun isFullFilter(filter: Filter): Boolean {
        when (filter) {
            is AndFilter -> {
                if (filter.size == 0)
                    return true
                filter.children.forEach { if (!isFullFilter(it)) return false }
                return true
            }
            is OrFilter -> {
                if (filter.size == 0)
                    return true
                filter.children.forEach { if (isFullFilter(it)) return true }
                return false
            }
            is FullFilter -> return true
            is EmptyFilter -> return false
            is DimensionFilter -> {
                return isAllStoredMembers(filter)
            }
            else -> {
                return false
            }
        }
    }

    //a or Full -> Full, a and Empty -> Empty
    fun removeFullEmptyFilterStep(current: Filter): ReplaceResult {
        // The Full or Empty child is detached first so walk can attach it to the grandparent in
        // place of current.
        if (current is OrFilter) {
            val fullNode = current.children.firstOrNull { it is FullFilter }
            if (fullNode != null) {
                current.remove(fullNode)
                return ReplaceResult(fullNode, null)
            }
        }
        if (current is AndFilter) {
            val emptyNode = current.children.firstOrNull { it is EmptyFilter }
            if (emptyNode != null) {
                current.remove(emptyNode)
                return ReplaceResult(emptyNode, null)
            }
        }
        return NotChanged
    }

    //(a and b and Full) or (b or c or Empty) -> (a and b) or (b or c)
    fun removeFullEmptyFilter2Step(current: Filter): ReplaceResult {
        val parent = current.parent

        // A sole Full or Empty child is kept so its container is not emptied by this step.
        if (current is FullFilter && parent is AndFilter) {
            return if (parent.size == 1)
                NotChanged
            else
                NullResult
        } else if (current is EmptyFilter && parent is OrFilter) {
            return if (parent.size == 1)
                NotChanged
            else
                NullResult
        }
        return NotChanged
    }

    /**
     * Consumes the iterator up to and including the first match; returns null when none matches.
     */
    private inline fun <T> Iterator<T>.firstOrNull(existFun: (T) -> Boolean): T? {
        val iterator = this
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (existFun(item))
                return item
        }
        return null
    }

    /**
     * newChild takes current's place in its parent and newChildren are appended after it; with
     * both null the node is simply removed.
     */
    class ReplaceResult(val newChild: Filter?, val newChildren: Array<Filter>? = null)

    /**
     * getList hands out slots in order and release puts a list back at the top. Once every slot is
     * out, getList allocates fresh lists, and release still stores them while _count is positive.
     */
    private class ListPool(initialCapacity: Int) {

        private val arrays = Array(initialCapacity, { FilterList() })

        private var _count = 0

        val capacity: Int get() = arrays.size

        fun getList(): FilterList {
            if (_count == arrays.size) {
                return FilterList()
            } else {
                return arrays[_count++]
            }
        }


        /**
         * The list is only reset by count, so its array still refers to the old filters until
         * deepClean.
         */
        fun release(list: FilterList) {
            if (_count > 0) {
                list.clear()
                arrays[--_count] = list
            }
        }


        fun deepClean() {
            arrays.forEach() { it.deepClean() }
        }
    }

    /**
     * Growable array of filters: the first add allocates 2 slots and a full array doubles, e.g.
     * the fifth add grows 4 slots to 8.
     */
    private class FilterList : Iterable<Filter> {

        private var _array: Array<Filter?> = emptyArray()

        private var _count = 0

        fun add(item: Filter) {
            if (_count == _array.size) {
                _array = if (_count == 0)
                    arrayOfNulls<Filter>(2)
                else
                    _array.copyOf(_count * 2)
            }
            _array[_count] = item
            _count++
        }

        operator fun get(index: Int): Filter {
            require(0 <= index && index < _count)
            return _array[index]!!
        }

        /**
         * Keeps the references in the array; deepClean is what nulls them.
         */
        fun clear() {
            _count = 0
        }

        fun deepClean() {
            _array.fill(null)
            _count = 0
        }

        val size get() = _count

        override fun iterator(): Iterator<Filter> {
            return Itr()
        }

        fun toTypedArray(): Array<Filter> {
            return Array(_count) { _array[it]!! }
        }

        /**
         * Reads _count on every call, so items added during iteration are visited.
         */
        private inner class Itr : Iterator<Filter> {

            var cursor = 0

            override fun hasNext(): Boolean {
                return cursor != _count
            }

            override fun next(): Filter {
                if (cursor >= _count) {
                    throw NoSuchElementException()
                }
                return _array[cursor++]!!
            }
        }
    }
}
