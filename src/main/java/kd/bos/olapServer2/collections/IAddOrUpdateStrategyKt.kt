/*
 * Defines StrategyIgnoreFlag as Long.MIN_VALUE, a package-level constant visible to Java.
 */
@file:JvmName("IAddOrUpdateStrategyKt")

package kd.bos.olapServer2.collections

const val StrategyIgnoreFlag = Long.MIN_VALUE
