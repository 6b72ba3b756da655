package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.scriptBindings.SlowEvolvingMember
import kd.bos.olapServer2.computingEngine.scriptBindings.SlowEvolvingMoreChangeMember
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

/**
 * Supplies script expressions with one variable, currentMember, which holds whatever the latest
 * reset stored. That is a plain Member, a SlowEvolvingMember with a property name and new value,
 * or a SlowEvolvingMoreChangeMember with changed values. getValue resolves variant expressions
 * through get, and other expressions through nothing. Before any reset, currentMember is null and
 * memberName is empty.
 */
class DragonMemberBinding : IExecuteContext {
    private var current: Any? = null
    /**
     * The three-argument reset reuses this one object. A reference obtained earlier through get
     * therefore changes to the new member, property and value on the next such call.
     */
    private var currentSlowEvolvingMember: SlowEvolvingMember? = null

    val memberName: String
        get() {
            val c = current
            return when (c) {
                null -> ""
                is Member -> c.name
                is SlowEvolvingMember -> c.current.name
                is SlowEvolvingMoreChangeMember -> c.current.name
                else -> "unknown member"
            }
        }

    fun reset(currentMember: Member) {
        current = currentMember
    }

    fun reset(currentMember: Member, propertyName: String, newValue: Any?) {
        var c = currentSlowEvolvingMember
        if (c == null) {
            c = SlowEvolvingMember(currentMember, propertyName, newValue)
            currentSlowEvolvingMember = c
        } else {
            c.current = currentMember
            c.propertyName = propertyName
            c.newValue = newValue
        }
        current = currentSlowEvolvingMember
    }

    fun reset(currentMember: Member, changedValues: List<KeyValueEntry<String, *>>) {
        // A new object is built on each call, unlike the single-property reset.
        current = SlowEvolvingMoreChangeMember(currentMember, changedValues)
    }

    fun get(name: String?): Any? {
        if (name == "currentMember") {
            return current
        }
        // Any name other than currentMember, including null, throws a not-supported exception.
        throw Res.getNotSupportedException(Res.dragonMemberBindingException_1, name)
    }

    override fun getValue(expr: IExpr?): Any? {
        if (expr is IVariantExpr) {
            return get(expr.name)
        }
        // Expressions that are not variant expressions always evaluate to null here.
        return null
    }
}
