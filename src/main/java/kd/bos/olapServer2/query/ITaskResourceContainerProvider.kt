/*
 * Hands out a resource container for the calling thread or a shared one.
 */
package kd.bos.olapServer2.query

interface ITaskResourceContainerProvider {
    fun getCurrentThreadResourceContainer(): IQueryResourceContainer;
    fun getSharedResourceContainer(): IQueryResourceContainer;
}
