/*
 * Makes LockProxy use the non-blocking tryGetReadLock, which gives null when the lock is
 * unavailable.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable

import kd.bos.olapServer2.storages.ICubeMetadataLock

internal class SandboxMetadataReadLockProxy : LockProxy<ICubeMetadataLock>(
    "SandboxMetadataLockProxyThread"
) {
    override fun ICubeMetadataLock.tryGetLock(): Closeable? {
        return this.tryGetReadLock()
    }
}
