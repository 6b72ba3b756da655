package kd.bos.olapServer2.common

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The handlers of one event. Handlers are added with += and removed with -= (a removal matches
 * an equal handler, so a bound function reference removes itself), and invoke calls each handler
 * in the order added. Handlers may be added or removed while the event is raised; a raise sees
 * the handlers present when it started.
 */
class EventHandlerList<TSender, TArgs> {
    private val _handlers = CopyOnWriteArrayList<(TSender, TArgs) -> Unit>()

    operator fun plusAssign(handler: (TSender, TArgs) -> Unit) {
        _handlers.add(handler)
    }

    operator fun minusAssign(handler: (TSender, TArgs) -> Unit) {
        _handlers.remove(handler)
    }

    operator fun invoke(sender: TSender, args: TArgs) {
        for (handler in _handlers) {
            handler(sender, args)
        }
    }
}
