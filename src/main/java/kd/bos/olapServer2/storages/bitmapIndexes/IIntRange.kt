/*
 * A run of integers beginning at start and covering size values.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

interface IIntRange {

    val start: Int

    val size: Int
}
