/*
 * Holds at most one member filter per dimension in an array indexed by dimension position, with
 * null in each slot whose dimension has no filter; count is the number of filled slots. The
 * companion from functions build it from data-source filter items. Each value is resolved to a
 * member by name, optionally as a virtual member, or by evaluating a backtick-wrapped Dragon
 * expression. A value that matches none of these throws unless it may be ignored. Or filters yield
 * one collection per branch, and size and iteration only see filled slots.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.OrDimensionFilterItemCollection
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.VirtualMemberCollection
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.selects.ScopeDragonScriptBuiltin
import kd.bos.olapServer2.tools.Res

/**
 * Dimension过滤器集合。注意需要过滤的集合，不一定是Cube的所有的Dimension。
 */
class DimensionFilterCollection private constructor(val dimensions: DimensionCollection, private val itemsByDimIndex: Array<DimensionFilter?>, private val count: Int) : Collection<DimensionFilter>, IDimensionFilterCollection {

    override val size: Int
        get() = count

    init {
        // The count can never exceed the number of slots; from(dimensions, filterArray) derives it
        // by counting non-null entries.
        require(count in 0..itemsByDimIndex.size)
    }

    /**
     * Creates an empty collection over no dimensions, so every lookup returns null and
     * isEmptyScope returns false.
     */
    constructor() : this(DimensionCollection(arrayOf(), ""), arrayOf(), 0)

    /**
     * The scope is empty when some filtered dimension has no member left; for example, a filter at
     * position 1 with zero members returns true. Null slots, which are unfiltered dimensions,
     * never count as empty.
     */
    override fun isEmptyScope(): Boolean {
        if (size > 0) {
            itemsByDimIndex.forEach {
                if (it != null && it.members.isEmpty()) {
                    return true
                }
            }
        }
        return false
    }

    override fun isEmpty(): Boolean {
        return size == 0
    }

    override fun iterator(): Iterator<DimensionFilter> {
        return Itr(itemsByDimIndex)
    }

    /**
     * hasNext moves the cursor forward to the next non-null slot, and the init call parks it on
     * the first one. next then returns that slot and steps past it, so a hasNext/next loop visits
     * each filter once in position order.
     */
    private class Itr(private val items: Array<DimensionFilter?>) : Iterator<DimensionFilter> {
        private var cursor : Int = 0

        init {
            hasNext()
        }

        override fun hasNext(): Boolean {
            var i = cursor
            while (i < items.size) {
                if (items[i] != null) {
                    cursor = i
                    return true
                }
                else {
                    i++
                }
            }
            cursor = i
            return false
        }

        override fun next(): DimensionFilter {
            val i = cursor
            if (i >= items.size) {
                throw NoSuchElementException()
            }
            else {
                cursor = i + 1
                return items[i]!!
            }
        }
    }


    fun contains(dimension: Dimension): Boolean {
        return getByDimensionPosition(dimension.position) != null
    }

    /**
     * Compares against every slot, including the null ones, using DimensionFilter equality.
     */
    override fun contains(element: DimensionFilter): Boolean {
        return itemsByDimIndex.contains(element)
    }

    override fun containsAll(elements: Collection<DimensionFilter>): Boolean {
        return itemsByDimIndex.filterNotNull().containsAll(elements)
    }

    operator fun get(dimension: Dimension): DimensionFilter? {
        return getByDimensionPosition(dimension.position)
    }

    /**
     * Matches the dimension name ignoring case and returns the first hit in position order; for
     * null slots the safe call yields null, which never matches.
     */
    internal fun getByName(dimensionName: String): DimensionFilter? {
        return itemsByDimIndex.firstOrNull { it?.dimension?.name.equals(dimensionName, true) }
    }

    /**
     * A position at or past the end of the array, for example from a collection built over fewer
     * dimensions, returns null.
     */
    fun getByDimensionPosition(dimensionPosition: Int): DimensionFilter? {
        return if (dimensionPosition < itemsByDimIndex.size) itemsByDimIndex[dimensionPosition] else null
    }

    /**
     * Lists only the filtered dimensions, in position order.
     */
    val dimensionNames: Iterable<String>
        get() = map { it.dimension.name }

    companion object {
        /**
         * 将数据源需要的数据转换为Olap的DimensionFilterCollection
         * 有Or的情况下先调用此方法，可能返回多个DimensionFilterCollection
         */
        fun from(dims: DimensionCollection, filters: OrDimensionFilterItemCollection): Array<DimensionFilterCollection> {
            // Each Or branch becomes its own collection. It allows virtual members, skips missing
            // members where simple members are auto-created, and is left unfrozen.
            return filters.orFilters.map {
                from(dims, it.andFilters, true, true, false)
            }.toTypedArray()
        }

        /**
         * 将数据源需要的数据转换为Olap的DimensionFilterCollection
         * 没有Or的情况，调用此方法。
         */
        fun from(dims: DimensionCollection, filters: List<DimensionFilterItem>, isIgnoreNotExistMember: Boolean = false, isSupportVirtualMember: Boolean = false, isFreeze: Boolean = true): DimensionFilterCollection {
            // Holds one slot per dimension. Items that name the same dimension merge into one
            // filter, and size counts that dimension once.
            val items = arrayOfNulls<DimensionFilter>(dims.count)
            var size = 0

            filters.forEach { f ->
                val dim = dims[f.name]
                val members = dim.members

                if (items[dim.position] == null) {
                    val item = DimensionFilter(dim)
                    items[dim.position] = item
                    size++
                }
                val item = items[dim.position]!!
                // Each value is tried first as an existing or virtual member, then as a backtick
                // expression, and otherwise raises an error.
                f.values.forEach { m ->
                    var member = if (isSupportVirtualMember) {
                        VirtualMemberCollection.tryGetMemberOrAddVirtualMember(members, m)
                    } else {
                        members.tryGet(m)
                    }
                    if (member != null) {
                        item.members.add(member)
                    } else if (m.trim().startsWith('`') && m.trim().endsWith('`')) { //用``包起来的条件表达式
                        val rawM = m.trim()
                        item.members.addAll(parseByDragon(dim, rawM.substring(1, rawM.length - 1)))
                    } else if (!(isIgnoreNotExistMember && dim.isSupportSimpleMember && dim.autoCreateSimpleMember)) {
                        //忽略不存在的成员且维度自动创建简单成员时跳过，否则抛出异常
                        throw Res.getRuntimeException(Res.metadataCollectionException_4, dim.name, m)
                    }
                }
            }

            // Freezing runs only after all values are added, because each filter still receives
            // members inside the loop above.
            if (isFreeze) {
                items.forEach { it?.freeze() }
            }

            return DimensionFilterCollection(dims, items, size)
        }

        /**
         * Borrows a pooled engine, which the finally block returns whether parsing succeeds or
         * fails. Dragon errors report the dimension, the text and the engine's message. The parsed
         * expression runs against the dimension's bindings and must yield a collection.
         */
        private fun parseByDragon(dimension: Dimension, m: String): Collection<Member> {
            val engine = ScopeDragonScriptBuiltin.getDragonEngine()
            val expr: IExpr
            try {
                expr = engine.parse(m)
            } catch (ex: AbstractDragonException) {
                val realExceptionMsg = DragonEngine.getDragonEngineExceptionMsg(ex)
                throw Res.getRuntimeException(Res.dimensionFilterCollection_1, dimension.name, m, realExceptionMsg)
            } catch (ex: Exception) {
                throw Res.getRuntimeException(Res.expressionParserException_3, m, ex.message)
            } finally {
                //用完要自动释放
                ScopeDragonScriptBuiltin.releaseDragonEngine(engine)
            }
            val result = expr.execute(dimension.scopeDragonBindings)
            if (result is Collection<*>) {
                return result as Collection<Member>
            } else {
                throw Res.getRuntimeException(Res.dimensionFilterCollection_2, dimension.name, m)
            }
        }

        /**
         * Wraps the given array without copying it and counts its non-null entries as the size.
         */
        fun from(dimensions: DimensionCollection, filterArray: Array<DimensionFilter?>): DimensionFilterCollection {
            val size = filterArray.count { it != null }
            return DimensionFilterCollection(dimensions, filterArray, size)
        }
    }
}
