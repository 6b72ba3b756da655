/*
 * Data class pairing a Long key with the IValueEntry value; equality covers both.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.computingEngine.IValueEntry

data class LongPair<T>(val key: Long, override val value: T) : IValueEntry<T>
