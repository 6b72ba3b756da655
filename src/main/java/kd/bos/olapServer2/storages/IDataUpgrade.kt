/*
 * A unit of stored-data upgrade work, performed by a single upgrade call.
 */
package kd.bos.olapServer2.storages

interface IDataUpgrade {
    fun upgrade()
}
