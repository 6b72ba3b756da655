/*
 * Builds and pools the script engines that evaluate member scope expressions. getDragonEngine
 * hands out the one pooled engine if there is one, and otherwise builds a new engine with the four
 * functions registered; releaseDragonEngine puts an engine back as the pooled one. Each function
 * gets its arguments by executing its sub-expressions against the execute context. allMembers
 * reads the whole member collection from that context, and toMembers turns a member or a
 * collection argument into a list. An engine that is never released is not reused, and the next
 * caller builds a new one.
 */
package kd.bos.olapServer2.selects

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.tools.Res

/**
 * Engines for the member scope expressions of dimension filters (values between backticks). The
 * expressions run on a ScopeDragonObjectBinding: a name is the member of that name, and the
 * functions below give collections of members.
 */
object ScopeDragonScriptBuiltin {

    /**
     * Holds at most one idle engine. A release overwrites whatever is already there, so if two
     * engines are released one after the other, only the second is kept.
     */
    private val cachedDragonEngine = AtomicReference<DragonEngine>()

    /**
     * A cached engine, or a new one; give it back with releaseDragonEngine.
     */
    fun getDragonEngine(): DragonEngine {
        // getAndSet(null) empties the slot atomically, so two threads calling at once never get
        // the same engine; the thread that finds the slot empty builds its own engine.
        val cache = cachedDragonEngine.getAndSet(null)
        return cache ?: DragonEngine().also {
            // The locale is set on the DragonEngine class from the current session only when a new
            // engine is built; handing out the pooled engine does not set it again.
            DragonEngine.currentLocale = OlapSession.currentLocale
            registerFunctions(it)
        }
    }

    fun releaseDragonEngine(engine: DragonEngine) {
        cachedDragonEngine.set(engine)
    }

    private fun registerFunctions(engine: DragonEngine) {
        engine.register(AllFun())
        engine.register(StartsWithFun())
        engine.register(UnionFun())
        engine.register(ExceptFun())
    }

    /**
     * Every member of the dimension.
     */
    @Suppress("UNCHECKED_CAST")
    private fun allMembers(ctx: IExecuteContext): Collection<Member> {
        // The value of a null name is taken as every member of the dimension. The cast is
        // unchecked, so the element type is not verified here.
        return ctx.getValue(null) as Collection<Member>
    }

    /**
     * The members that argument index (0-based) stands for: a member or a collection of members.
     */
    private fun toMembers(ctx: IExecuteContext, subExprs: Array<out IExpr>, index: Int, functionName: String): Collection<Member> {
        // Errors report index + 1 so that messages count arguments from 1; for example, the
        // argument at index 2 is reported as argument 3.
        return when (val value = subExprs[index].execute(ctx)) {
            is Member -> listOf(value)
            is Collection<*> -> value.map {
                // Every element of a collection must be a Member; one null or non-member element
                // fails the whole call.
                it as? Member ?: throw Res.getRuntimeException(Res.scriptBuiltException_3, functionName, index + 1, "Member")
            }
            else -> throw Res.getRuntimeException(Res.scriptBuiltException_3, functionName, index + 1, "Member")
        }
    }

    internal class AllFun : DragonFunction("all") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            return allMembers(ctx)
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            // all takes no arguments; any argument at all is rejected.
            if (subExprs.isNotEmpty()) {
                throw Res.getRuntimeException(Res.scriptBuiltException_2, "all")
            }
        }

        override var returnDataType: Int = DragonEngine.DATA_TYPE_OBJECT
    }

    /**
     * The members whose name starts with prefix.
     */
    internal class StartsWithFun : DragonFunction("startsWith") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            // The prefix must evaluate to a String; otherwise the error names argument 1.
            val prefix = subExprs[0].execute(ctx) as? String
                ?: throw Res.getRuntimeException(Res.scriptBuiltException_3, "prefix", 1, "String")
            // ignoreCase is false when only the prefix is given; startsWith("a", true) also
            // matches names starting with "A".
            val ignoreCase = if (subExprs.size < 2) false else {
                subExprs[1].execute(ctx) as? Boolean
                    ?: throw Res.getRuntimeException(Res.scriptBuiltException_3, "ignoreCase", 2, "Boolean")
            }
            return allMembers(ctx).filter { it.name.startsWith(prefix, ignoreCase) }
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            // Accepts one or two arguments; any other count is rejected with the full signature in
            // the message.
            if (subExprs.isEmpty() || subExprs.size > 2) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "startsWith(prefix : String [, ignoreCase : Boolean]) : Collection<Member>")
            }
        }

        override var returnDataType: Int = DragonEngine.DATA_TYPE_OBJECT
    }

    /**
     * The members of all arguments, each once, in order of first appearance.
     */
    internal class UnionFun : DragonFunction("union") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            // A LinkedHashSet drops repeats and keeps first-seen order, so union(a, [b, a]) yields
            // a, b.
            val result = LinkedHashSet<Member>()
            for (i in subExprs.indices) {
                result.addAll(toMembers(ctx, subExprs, i, "union"))
            }
            return result
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if (subExprs.isEmpty()) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "union(members : Member or Collection<Member>, ...) : Collection<Member>")
            }
        }

        override var returnDataType: Int = DragonEngine.DATA_TYPE_OBJECT
    }

    /**
     * The members of the first argument that none of the others holds.
     */
    internal class ExceptFun : DragonFunction("except") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            // Copies the first argument into an ordered set, so removals keep the order of what
            // remains: except([a, b, c], b) yields a, c.
            val result = LinkedHashSet<Member>(toMembers(ctx, subExprs, 0, "except"))
            for (i in 1 until subExprs.size) {
                result.removeAll(toMembers(ctx, subExprs, i, "except").toSet())
            }
            return result
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            // Needs at least the base collection and one collection to subtract from it.
            if (subExprs.size < 2) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "except(members : Member or Collection<Member>, ...) : Collection<Member>")
            }
        }

        override var returnDataType: Int = DragonEngine.DATA_TYPE_OBJECT
    }
}
