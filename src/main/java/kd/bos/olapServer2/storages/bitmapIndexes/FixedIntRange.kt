package kd.bos.olapServer2.storages.bitmapIndexes

/**
 * A range whose start and size never change.
 */
class FixedIntRange(override val start: Int, override val size: Int) : IIntRange
