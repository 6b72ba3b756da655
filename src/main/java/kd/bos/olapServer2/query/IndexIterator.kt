/*
 * Walks the indexes from startIndex up to, but not including, startIndex + count, and yields only
 * those the scanner does not report as empty. It does this by taking turns: it skips a run of
 * empty indexes, then uses up a run of valid ones. All the work happens in hasNext, which leaves
 * the position in _current; nextLong only reads that value. So hasNext must be called before each
 * nextLong, and calling nextLong twice returns the same index.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner

class IndexIterator(
        private val scanner: IIndexScanner,
        startIndex: Long,
        count: Long
) : LongIterator() {
    constructor(scanner: IIndexScanner, count: Long) : this(scanner, 0, count)

    private var _endIndex: Long = 0

    private var _state = IndexState.End

    private var _hasValidIndex = false

    private var _current = 0L

    private var _validCount: Long = 0

    init {
        reset(startIndex, count)
        _current = startIndex
    }

    fun reset(startIndex: Long, count: Long) {
        require(startIndex >= 0)
        require(count >= 0)
        _endIndex = startIndex + count
        // An empty range starts in End; otherwise the first index decides whether scanning begins
        // with a valid run or an empty run.
        _state =
                if (_endIndex == startIndex) IndexState.End else (if (scanner.isEmptyValue(startIndex)) IndexState.Empty else IndexState.Valid)
        _hasValidIndex = false
        _current = startIndex
        _validCount = 0
    }

    override fun hasNext(): Boolean {
        // Inside a valid run, step forward one index. For example, a run of 2 starting at 0 yields
        // 0, then 1; the next step moves to 2, drops _validCount to 0, and falls through to
        // scanning.
        if (_hasValidIndex && hasNextIndex()) {
            return true
        }
        while (_current < _endIndex) {
            when (_state) {
                IndexState.Valid -> {
                    if (scanValidIndexes()) {
                        _hasValidIndex = true
                        // A valid run ends at an empty index, so the next scan starts by skipping
                        // empties.
                        _state = IndexState.Empty
                        return true
                    }
                }
                IndexState.Empty -> {
                    scanEmptyIndexes()
                    _state = IndexState.Valid
                    continue
                }
                IndexState.End -> {
                    break
                }
            }
            // Reached only when the Valid state finds no valid run, which ends the iteration.
            break
        }
        _state = IndexState.End
        return false
    }

    private fun scanEmptyIndexes(): Boolean {
        val maxEmptyCount = _endIndex - _current
        val emptyCount = scanner.getNextEmptyCount(_current, maxEmptyCount)
        require(emptyCount >= 0)
        _current += emptyCount
        return emptyCount > 0
    }

    private fun scanValidIndexes(): Boolean {
        val minValidCount = _endIndex - _current
        _validCount = scanner.getNextValidCount(_current, minValidCount)
        return _validCount > 0
    }

    private fun hasNextIndex(): Boolean {
        ++_current
        --_validCount
        if (_validCount <= 0) {
            _hasValidIndex = false
            return false
        }
        return true
    }

    override fun nextLong(): Long {
        return _current
    }

    private enum class IndexState {
        Valid,
        Empty,
        End
    }
}
