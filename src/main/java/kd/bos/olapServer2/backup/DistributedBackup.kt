/*
 * Groups several backup items of one type behind a single item. It reports the sum of their file
 * counts, passes init and close to each proxy in registration order, and exposes the proxies for
 * iteration.
 */
package kd.bos.olapServer2.backup

import kd.bos.olapServer2.common.CancellableToken

open class DistributedBackup<T:IBackupItem> :IBackupItem,Iterable<T> {

    /**
     * The sum is recomputed on each read, so proxies registered later are included.
     */
    override val fileCount: Int
        get() = _proxy.sumOf { x->x.fileCount }

    fun registerProxy(proxy: T) {
        _proxy.add(proxy)
    }

    private val _proxy = mutableListOf<T>()
    override fun iterator(): Iterator<T> {
        return _proxy.iterator()
    }
    val proxyItems: List<T> get() = _proxy
    override fun init(ctx: BackupContext) {
        val continueToken=CancellableToken.continueToken
        for (value in _proxy) {
            continueToken.canContinue()
            value.init(ctx)
        }
    }

    override fun close() {
        for (value in _proxy) {
            value.close()
        }
    }

}
