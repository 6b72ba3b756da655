/*
 * Pairs a base partition number with a cache partition number as one value with equality.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

data class BaseCachePartitionPair(val base:Int, val cache:Int)
