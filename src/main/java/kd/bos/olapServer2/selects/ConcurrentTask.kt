/*
 * Tracks how many readers are using a task. tryEnter adds one unless the task is closed or out of
 * data, and exit marks the data as exhausted and removes one. When the last user exits, the task
 * closes, and close releases shared resources only once.
 */
package kd.bos.olapServer2.selects

import java.io.Closeable

open class ConcurrentTask : Closeable {
    @Volatile
    private var _isNotMoreData: Boolean = false

    @Volatile
    private var _isClosed: Boolean = false

    @Volatile
    private var _userCount: Int = 0

    val isNotMoreData: Boolean
        get() = _isNotMoreData

    val userCount: Int
        get() = _userCount

    val isClosed: Boolean
        get() = _isClosed

    fun tryEnter(): Boolean {
        return this.tryEnterCore()
    }

    @Synchronized
    private fun tryEnterCore(): Boolean {
        // Once data is exhausted no new user may enter, even if others still hold the task.
        return if (this._isClosed || _isNotMoreData) {
            false
        } else {
            ++this._userCount
            true
        }
    }

    fun exit() {
        if (this.existCore()) {
            this.close()
        }

    }

    @Synchronized
    private fun existCore(): Boolean {
        this._isNotMoreData = true
        --_userCount
        // A zero count means this caller was the last user, so exit closes the task.
        return _userCount == 0
    }

    override fun close() {
        if (this.closeCore()) {
            this.closeSharedRes()
        }

    }

    protected open fun closeSharedRes() {

    }

    @Synchronized
    private fun closeCore(): Boolean {
        // Only the first close returns true, so closeSharedRes runs once even when close is called
        // repeatedly or from several threads.
        if (!_isClosed) {
            _isClosed = true
            return true
        }

        return false
    }
}
