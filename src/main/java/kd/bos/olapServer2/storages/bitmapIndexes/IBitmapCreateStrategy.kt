/*
 * Decides whether all member bitmaps of the current segment get written.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

interface IBitmapCreateStrategy {

    fun canCreateAll(): Boolean
}
