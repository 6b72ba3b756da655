/*
 * Holds a cache-rebuild flag, false at start, writable only through setCacheRebuild.
 */
package kd.bos.olapServer2.server

class OlapServerContext {
    var requireCacheRebuild: Boolean = false
        private set

    /// <summary>
    /// 是否需要更新缓存
    /// </summary>
    fun setCacheRebuild(value: Boolean) {
        requireCacheRebuild = value
    }
}
