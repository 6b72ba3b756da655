/*
 * Keeps a per-thread stack of context values as a chain of immutable nodes, each linked to its
 * parent. push puts a node on the thread's current top, and pop removes it only if it holds the
 * same object, so calls must nest. withContext pairs push and pop around an action. Lookups walk
 * from the top toward the root and match by type, so the most recently pushed value wins.
 * newContext instead sets a given node as the thread's top and clears it afterwards.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

/**
 * stackSize is the node's depth: 0 when pushed onto an empty thread, otherwise the parent's depth
 * plus one.
 */
class OlapContext private constructor(
        private val parent: OlapContext?,
        private val contextValue: Any,
        private val stackSize: Int) {

    /**
     * Returns the first value, from the top down, whose class is the requested type or a subtype;
     * with A pushed and then B, both matching, B is returned.
     */
    private fun <T : Any> tryGetContext(contextType: Class<T>): T? {
        var current: OlapContext? = this
        while (current != null) {
            val cv = current.contextValue
            if (contextType.isAssignableFrom(cv.javaClass)) {
                return cv as T
            }
            current = current.parent
        }
        return null
    }

    /**
     * Lists matches from top to root, so the latest pushed comes first, and gives null rather than
     * an empty list when none match.
     */
    private fun <T : Any> tryGetContexts(contextType: Class<T>): List<T>? {
        val result = ArrayList<T>()
        var current: OlapContext? = this
        while (current != null) {
            val cv = current.contextValue
            if (contextType.isAssignableFrom(cv.javaClass)) {
                result.add(cv as T)
            }
            current = current.parent
        }
        return if (result.isEmpty()) null else result
    }

    override fun toString(): String {
        val sb = StringBuilder()
        var current: OlapContext? = this
        while (current != null) {
            sb.append("[${current.stackSize}]:${current.contextValue}").append('\n')
            current = current.parent
        }
        return sb.toString()
    }

    companion object {
        private val current = ThreadLocal<OlapContext>()

        fun getCurrentContext(): OlapContext? {
            return current.get()
        }

        /**
         * Sets parent as the thread's top while the action runs, then sets the top to null rather
         * than to what was there before.
         */
        fun <R> newContext(parent: OlapContext?, action: () -> R): R {
            try {
                current.set(parent)
                return action()
            } finally {
                current.set(null)
            }

        }

        fun <R> newContext(parent: OlapContext?, action: () -> R, catchAction: (Throwable) -> R): R {
            try {
                current.set(parent)
                return action()
            } catch (ex: Throwable) {
                return catchAction(ex)
            } finally {
                current.set(null)
            }

        }

        /**
         * finallyAction runs while parent is still current, and the context is cleared even if
         * finallyAction throws.
         */
        fun <R> newContext(parent: OlapContext?, action: () -> R, catchAction: (Throwable) -> R, finallyAction: () -> Unit): R {
            try {
                current.set(parent)
                return action()
            } catch (ex: Throwable) {
                return catchAction(ex)
            } finally {
                try {
                    finallyAction()
                } finally {
                    current.set(null)
                }
            }

        }

        fun <T : Any> tryGetContext(contextType: Class<T>): T? {
            val context = current.get()
            return context?.tryGetContext(contextType)
        }

        fun <T : Any> tryGetContexts(contextType: Class<T>): List<T>? {
            val context = current.get()
            return context?.tryGetContexts(contextType)
        }

        fun push(context: Any) {
            val c = current.get()
            val stackSize = if (c == null) 0 else c.stackSize + 1
            // Depths 0 through 256 are allowed, so at most 257 entries; pushing onto a node of
            // depth 256 gives 257, which throws and leaves the stack unchanged.
            if (stackSize > 256) {
                throw RuntimeException("Context stack overflow error.(${stackSize}) \r\n${c}")
            }
            val newC = OlapContext(c, context, stackSize)
            current.set(newC)
        }

        fun pop(context: Any) {
            val c = current.get()
            if (c != null) {
                // Compares identity, not equals; a mismatch throws without changing the stack, and
                // with no current node pop does nothing.
                if (context !== c.contextValue) {
                    throw IllegalArgumentException(Res.olapContext_1.toString())
                }
                current.set(c.parent)
            }
        }

        fun clear() {
            current.set(null)
        }

        inline fun <R> withContext(context: Any, action: () -> R): R {
            push(context)
            try {
                return action()
            } finally {
                pop(context)
            }
        }

        inline fun <R> withContext(contexts: List<Any>, action: () -> R): R {
            // Counts successful pushes so that if a push throws part way, only those entries are
            // popped, in reverse order.
            var pushed = 0
            try {
                for (context in contexts) {
                    push(context)
                    pushed++
                }

                return action()
            } finally {
                for (i in pushed - 1 downTo 0) {
                    pop(contexts[i])
                }
            }
        }

        inline fun <R> withContext(context: Any, action: () -> R, finallyAction: () -> Unit): R {
            push(context)
            try {
                return action()
            } finally {
                // finallyAction still sees the context, and the pop runs even if finallyAction
                // throws.
                try {
                    finallyAction()
                } finally {
                    pop(context)
                }
            }
        }
    }
}
