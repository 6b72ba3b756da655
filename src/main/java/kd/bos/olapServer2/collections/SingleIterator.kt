package kd.bos.olapServer2.collections

/**
 * Iterates over exactly one value: the first next returns true, every later one false.
 */
class SingleIterator<T>(private val value: T) : IReferenceIterator<T> {
    private var _moved = false

    override val current: T
        get() = value

    override operator fun next(): Boolean {
        if (_moved) return false
        _moved = true
        return true
    }
}
