package kd.bos.olapServer2.computingEngine.multiDimensionAgg

/**
 * 多维聚合的目标行迭代器：各维度步骤的映射行做笛卡尔积，每个组合把源行的键转换为一个目标键（就地修改键数组）。
 * 组合的运算符是各维度运算符的异或，各维度都是存储行时组合才是存储行。
 * 调用 reset 之前，每个步骤都必须已经按源行的键 reset 过。
 */
internal class AggTargetRowIterator(mappingTables: Array<IDimensionAggDependencyMappingTable>) : MultiDimensionAggMapper.IMapRowIterator {
    val steps: Array<AggTargetRowStep> = Array(mappingTables.size) { AggTargetRowStep(mappingTables[it]) }

    private var _key: IntArray = IntArray(0)
    private var _skipFirstStored = false
    private var _isFirst = true
    private var _isEnd = false
    private var _operator = AggOperators.PLUS
    private var _isStored = false

    /**
     * 各维度都只有一个映射行时，只有一个组合。
     */
    val onlyOneRow: Boolean
        get() = steps.all { it.onlyOneRow }

    override val operator: AggOperators
        get() = _operator

    override val isStored: Boolean
        get() = _isStored

    fun reset(targetKeyArray: IntArray, skipFirstStored: Boolean) {
        _key = targetKeyArray
        _skipFirstStored = skipFirstStored
        _isFirst = true
        _isEnd = false
    }

    override fun next(): Boolean {
        if (_isEnd) return false
        if (_isFirst) {
            _isFirst = false
            for (step in steps) {
                step.resetLastStep()
                step.addNext(_key)
            }
            updateCurrent()
            // The first combination is the source row itself when every dimension maps to its
            // stored row; it is skipped on request.
            if (!(_skipFirstStored && _isStored)) {
                return true
            }
        }
        return moveNext()
    }

    private fun moveNext(): Boolean {
        // Odometer order: the last step turns fastest. When every step wraps, all combinations
        // have been visited.
        for (i in steps.indices.reversed()) {
            if (!steps[i].addNext(_key)) {
                updateCurrent()
                return true
            }
        }
        _isEnd = true
        return false
    }

    private fun updateCurrent() {
        var operator = AggOperators.PLUS
        var isStored = true
        for (step in steps) {
            operator = operator xor step.getCurrentOperator()
            isStored = isStored && step.isStored()
        }
        _operator = operator
        _isStored = isStored
    }
}
