/*
 * Folds the forbidden bits of the registered access strategies into one mask of allowed
 * privileges, which verify checks actions against. add and remove are synchronized, swap in a new
 * array and then recompute the mask, so verify reads them without locking.
 */
package kd.bos.olapServer2.security

class AccessStrategyCollection {
    /**
     * Starts as All, with every bit set, so every action passes while no strategy is registered.
     */
    private var _privilegeValue = PrivilegeType.All.code
    private var _accessStrategies = arrayOf<IAccessStrategy>()

    @Synchronized
    fun add(accessStrategy: IAccessStrategy) {
        // A strategy that forbids nothing would not change the mask, so it is not stored.
        if (accessStrategy.forbidPrivilege != 0) {
            val length = _accessStrategies.size
            val newArray = _accessStrategies.copyOf(length + 1)
            newArray[length] = accessStrategy
            _accessStrategies = newArray.requireNoNulls()
            refreshAccessStrategy()
        }
    }

    @Synchronized
    fun remove(accessStrategy: IAccessStrategy) {
        var index = -1
        for (i in _accessStrategies.indices) {
            // Matches by identity, and only the first occurrence is removed.
            if (_accessStrategies[i] === accessStrategy) {
                index = i
                break
            }
        }

        if (index >= 0) {
            val oldStrategies = _accessStrategies
            _accessStrategies = Array(oldStrategies.size - 1) { i ->
                val j = if (i < index) i else i + 1
                oldStrategies[j]
            }
            refreshAccessStrategy()
        }
    }

    private fun refreshAccessStrategy() {
        var value = PrivilegeType.All.code
        for (accessStrategy in _accessStrategies) {
            value = value and accessStrategy.forbidPrivilege.inv()
        }
        _privilegeValue = value
    }

    fun verify(action: OlapActions) {
        val actionCode = action.code
        // Fails when any bit the action needs is cleared: a Slave status leaves mask 105, and
        // ActionWrite (3) gives 105 and 3 = 1, not 3.
        if (_privilegeValue and actionCode != actionCode) {
            val messages = _accessStrategies.filter { a -> a.forbidPrivilege and actionCode != 0 }.joinToString(System.lineSeparator()) { a -> a.message }
            if (messages.isNotEmpty()) {
                throw RuntimeException(messages)
            }
        }
    }
}
