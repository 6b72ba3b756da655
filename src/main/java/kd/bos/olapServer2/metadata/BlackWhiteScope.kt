/*
 * Combines two lists of cube data scopes into one scope: a key passes when it falls in some
 * enabled white scope and in no enabled black scope. The enabled scopes of each list are folded
 * into one OR predicate at construction, and test uses only those two predicates. The member and
 * dimension queries instead consult every scope in both lists, enabled or not.
 */
package kd.bos.olapServer2.metadata

import java.util.function.Predicate

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class BlackWhiteScope (xId:Int,name:String,val blacks: Array<CubeDataScope>, val whites: Array<CubeDataScope>):CubeDataScope(xId,name){

    /**
     * Fixed at construction, so later changes to a scope's enabled flag do not reach this
     * predicate.
     */
    private val enabledBlacks: Predicate<IDimensionKeys>? = filterEnableScope(blacks)

    private val enabledWhites: Predicate<IDimensionKeys>? = filterEnableScope(whites)

    // ORs the enabled scopes together; null when none is enabled
    private fun filterEnableScope(source: Array<CubeDataScope>): Predicate<IDimensionKeys>? {
        if (source.size == 0) {
            return null
        } else {
            val enables = source.filter {
                it.enabled
            }.toTypedArray()
            when (enables.size) {
                0 -> {
                    return null
                }
                1 -> {
                    return enables[0]
                }
                else -> {
                    // Chained left to right with Predicate.or, so a test stops at the first scope
                    // that matches.
                    var r: Predicate<IDimensionKeys> = enables[0]
                    var i = 1
                    while (i < enables.size) {
                        r = r.or(enables[i])
                        i++
                    }
                    return r
                }
            }
        }
    }


    override val enabled: Boolean
        get() {
            // Lists holding only disabled scopes count as empty, so such a scope reports itself
            // disabled.
            return enabledWhites != null || enabledBlacks != null
        }

    override fun test(`key`: IDimensionKeys): Boolean {
        // With no enabled white scope every key passes this step; with none enabled in either list
        // test returns true.
        val containWhite = enabledWhites?.test(key) ?: true
        if (!containWhite) {
            return false
        }
        // A key matching both an enabled white and an enabled black scope is rejected, since
        // blacks are checked after whites.
        val containBlack = enabledBlacks?.test(key) ?: false
        if (containBlack) {
            return false
        }
        return true
    }

    override fun containsMember(dimension: Dimension, member: Member): Boolean {
        return blacks.any { it.containsMember(dimension, member) }
                || whites.any { it.containsMember(dimension, member) }
    }

    override fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean {
        return blacks.any { it.containsAnyMember(dimension, members) }
                || whites.any { it.containsAnyMember(dimension, members) }
    }

    override fun containsDimension(dimension: Dimension):Boolean {
        return blacks.any { it.containsDimension(dimension) }
                || whites.any { it.containsDimension(dimension) }
    }
}
