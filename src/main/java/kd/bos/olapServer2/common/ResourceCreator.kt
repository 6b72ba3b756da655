package kd.bos.olapServer2.common

/**
 * Runs [block] with a list for registering resources. If [block] throws, every registered resource is closed,
 * failures while closing are ignored, and the original exception is rethrown.
 * On success the resources are left open.
 */
inline fun <T : Any> createManagedResource(block: ManagedResourceList.() -> T): T {
    val resList = ArrayList<AutoCloseable>()
    val resources = ManagedResourceList(resList)
    try {
        return block(resources)
    } catch (ex: Throwable) {

        // Closed in registration order; a failing close is ignored so the remaining resources
        // still get closed.
        for (res in resList) {
            try {
                res.close()
            } catch (ex2: Throwable) {
            }
        }

        throw ex
    }
}
