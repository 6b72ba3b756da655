package kd.bos.olapServer2.storages

/**
 * Tracks the life of a workspace: when it was created and when it was last used. Intervals are
 * in seconds.
 */
class Beings {
    private val _initTime = System.currentTimeMillis()
    @Volatile
    private var _lastActiveTime = _initTime
    @Volatile
    private var _isAlwaysActive = false

    /**
     * Marks the workspace as used now, and ends alwaysActive.
     */
    fun active() {
        _isAlwaysActive = false
        _lastActiveTime = System.currentTimeMillis()
    }

    /**
     * Keeps the workspace counted as in use until the next active().
     */
    fun alwaysActive() {
        _isAlwaysActive = true
    }

    /**
     * Seconds since the last use; 0 while alwaysActive.
     */
    val lastActiveInterval: Long
        get() = if (_isAlwaysActive) 0L else (System.currentTimeMillis() - _lastActiveTime) / 1000L

    /**
     * Seconds since creation.
     */
    val initInterval: Long
        get() = (System.currentTimeMillis() - _initTime) / 1000L
}
