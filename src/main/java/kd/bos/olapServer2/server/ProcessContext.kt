/*
 * Building a ProcessContext pushes it onto OlapContext and close pops it, so each instance should
 * be closed, e.g. with use, to keep both calls paired.
 */
package kd.bos.olapServer2.server

import java.io.Closeable

import kd.bos.olapServer2.common.OlapContext

/**
 * 一次请求处理的上下文：创建时放入当前线程的 OlapContext，关闭时移除。
 * 处理过程中的代码可以由它取得发出请求的会话与所在的服务。
 */
class ProcessContext : Closeable {
    /**
     * Both fields start null; the caller fills them after construction.
     */
    var session: OlapSession? = null
    var olapServer: OlapServer? = null

    init {
        OlapContext.push(this)
    }

    override fun close() {
        OlapContext.pop(this)
    }

    companion object {
        /**
         * 当前线程正在处理的请求的上下文，没有时为 null。
         */
        fun tryGetCurrent(): ProcessContext? = OlapContext.tryGetContext(ProcessContext::class.java)
    }
}
