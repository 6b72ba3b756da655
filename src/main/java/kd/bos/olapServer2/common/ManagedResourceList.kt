package kd.bos.olapServer2.common

/**
 * Collects the resources opened while building an object, so that they can all be closed when
 * the build fails. put registers a resource and returns it; close closes every registered
 * resource in registration order, ignoring failures, and forgets them.
 */
class ManagedResourceList(private val list: MutableList<AutoCloseable> = ArrayList()) : AutoCloseable {
    fun <T : AutoCloseable> put(resource: T): T {
        list.add(resource)
        return resource
    }

    override fun close() {
        for (res in list) {
            try {
                res.close()
            } catch (ex: Throwable) {
            }
        }
        list.clear()
    }
}
