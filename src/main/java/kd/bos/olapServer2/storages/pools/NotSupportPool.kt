package kd.bos.olapServer2.storages.pools

/**
 * Marks a shared read-only object that a resource pool must neither cache nor release.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class NotSupportPool
