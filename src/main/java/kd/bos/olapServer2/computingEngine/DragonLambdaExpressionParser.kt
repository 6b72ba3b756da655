/*
 * Turns a Dragon lambda expression into a DragonExpressionComputingUnit. The left-hand target is
 * resolved into override data and the right-hand script is parsed into an expression tree. In that
 * tree, v/value calls, cube calls, variant names, other-cube refs and plain refs are replaced in
 * place by FactoryExpr nodes whose factors are registered in one FactorCollection. While walking
 * the tree the parser sets _computeMode and _expressionCanToFullComputeMode, then reconciles them
 * with ctx.isFullComputeMode. Finally analyzeFactorBroadcast runs the expression on random prime
 * inputs to decide which broadcast factors can have broadcasting disabled. Both mode fields are
 * per-instance state reset on every right-hand parse, so calls on one instance must not overlap.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Stack

import kd.bos.olapServer.grammar.DragonEngine.Companion.isConstant
import kd.bos.olapServer.grammar.DragonEngine.Companion.isNegative
import kd.bos.olapServer.grammar.DragonEngine.Companion.isNull
import kd.bos.olapServer.grammar.DragonEngine.Companion.isNullOrDefaultValue
import kd.bos.olapServer.grammar.DragonEngine.Companion.isOpMinus
import kd.bos.olapServer.grammar.DragonEngine.Companion.isOpPlus
import kd.bos.olapServer.grammar.DragonEngine.Companion.isRefExpr
import kd.bos.olapServer.grammar.DragonEngine.Companion.isStringExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IFunctionExpr
import kd.bos.olapServer.grammar.expr.IOpExpr
import kd.bos.olapServer.grammar.expr.IRefExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer.grammar.expr.RefOtherExpr
import kd.bos.olapServer2.collections.HashHelpers
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonObjectBinding
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonScriptBuiltin
import kd.bos.olapServer2.computingEngine.scriptBindings.EmptyExecuteContext
import kd.bos.olapServer2.computingEngine.scriptBindings.FactoryExpr
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

class DragonLambdaExpressionParser(ctx: LambdaExpressionParserContext) : LambdaExpressionParser<DragonLambdaExpression, DragonExpressionComputingUnit>(ctx) {


    companion object {

        /**
         * Test inputs for the broadcast probe: 25 small primes, enough to give distinct values to
         * the at most 16 factors analyzeFactorBroadcast ever tests.
         */
        private val primes1: Array<BigDecimal> = arrayOf(2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97).map { it.toBigDecimal() }.toTypedArray()
        private val primes2: Array<BigDecimal> = HashHelpers.primes.map { it.toBigDecimal() }.toTypedArray()


        /**
         * Drops every subset failing [test] together with its supersets and returns the remaining subset
         * with the greatest [selector] value, or an empty set.
         */
        fun <T, R : Comparable<R>> getPrefectSubsets(source: List<T>, test: (Set<T>) -> Boolean, selector: (Set<T>) -> R): Set<T> {
            // Callers must pass at least one element; analyzeFactorBroadcast returns early on an
            // empty list before calling this.
            require(source.isNotEmpty())

            // Builds the power set by doubling: for [a, b] the accumulator goes {{}} -> {{}, {a}}
            // -> {{}, {a}, {b}, {a, b}}, so n elements give 2^n sets.
            val accumulator = source.fold(listOf(setOf<T>())) { allSubset, element ->
                allSubset + allSubset.map { it + element }
            }

            // Sorting by size puts every set before its strict supersets, so a failing set can
            // prune them all before they are tested.
            val allSubsets = accumulator.filter { it.isNotEmpty() }.sortedBy { it.count() }.toMutableList()
            var cur = 0
            while (cur < allSubsets.count()) {
                val set = allSubsets[cur]
                if (!test(set)) {
                    // Supersets are removed from the end backwards so the indexes still to be
                    // visited stay valid; cur is not advanced because removing the current set
                    // shifts the next one into its place.
                    for (i in allSubsets.count() - 1 downTo cur + 1) {
                        if (allSubsets[i].containsAll(set)) {
                            allSubsets.removeAt(i)
                        }
                    }
                    allSubsets.removeAt(cur)
                } else {
                    cur++
                }
            }
            // Example: for [a, b], {a} passes and {b} fails, which drops {b} and {a, b}, so {a} is
            // returned; on a tie the earliest remaining set wins.
            return if (allSubsets.isEmpty()) emptySet<T>() else allSubsets.maxBy(selector)
        }
    }


    /**
     * Mode chosen for the last parsed expression; reset to Default before each right-hand parse
     * and changed by the tree walk and constant checks.
     */
    private var _computeMode: ComputeMode = ComputeMode.Default

    val computeMode: ComputeMode
        get() {
            return _computeMode
        }


    /**
     * Set when the tree walk or a trial execution shows the expression could run in Full mode;
     * parse only promotes to Full when this is true.
     */
    private var _expressionCanToFullComputeMode: Boolean = false
    val expressionCanToFullComputeMode: Boolean
        get() {
            return _expressionCanToFullComputeMode
        }

    override fun parse(item: DragonLambdaExpression): DragonExpressionComputingUnit {
        val expressionLeft = item.expressLeft.trim()
        // A trimmed left side wrapped in backticks is a comma-separated list of quoted parts, for
        // example "`A`,`B`" gives ["A", "B"] and multi-member override data.
        val target =
        if (expressionLeft.first() == '`' && expressionLeft.last() == '`') {
            val data = ArrayList<String>()
            parseLeftExpress(data, expressionLeft, 0)
            getOrCreateMoreOverrideData(data.toTypedArray())
        } else {
            getOrCreateOverrideData(item.expressLeft)
        }

        val result = parse(item.expression, target, item.expressRight)
        // Checking runs after parsing so that it sees the factors collected from the right-hand
        // side.
        this.checkScopeAndExpress(target, result.factors, item)
        // The cast holds because both paths in parse build a FactorCollection.
        analyzeFactorBroadcast(result.dragonNode, target, result.factors as FactorCollection)
        return result
    }

    private fun parseLeftExpress(data: MutableList<String>, expressionLeft: String, index: Int) {
        // index always points at an opening backtick, so the text up to the next backtick is one
        // part.
        val endIndex = expressionLeft.indexOf("`", index + 1)
        val s = expressionLeft.substring(index + 1, endIndex)
        data.add(s)
        if (endIndex == expressionLeft.length - 1) {
            return
        }
        // Example "`A` , `B`": the first part ends at 2, the next backtick is at 6, " , " trims to
        // "," and the recursion from 6 stops because its closing backtick is the last character.
        val startIndex = expressionLeft.indexOf("`", endIndex + 1)
        val splitText = expressionLeft.substring(endIndex + 1, startIndex)
        if (splitText.trim() != ",") {
            throw Res.getRuntimeException(Res.expressionParserException_8, expressionLeft)
        }

        parseLeftExpress(data, expressionLeft, startIndex)
    }


    fun parse(expression: String, target: OverrideData, expressRight: List<String>): DragonExpressionComputingUnit {

        if (expression.isEmpty()) {
            throw Res.getRuntimeException(Res.expressionParserException_5)
        }

        // An expression that starts with "= " is rejected before the script is parsed.
        if (expression.startsWith("= ")) {
            throw Res.getRuntimeException(Res.expressionParserException_6)
        }

        val felNode = DragonScriptBuiltin.parse(expression)

        val (factors, expr) =
            if (expressRight.isNotEmpty()) {
                // With explicit right-hand factors the expression refers to them by alias, so
                // backtick references are refused and mode analysis is skipped.
                if (expression.contains('`')) {
                    throw Res.getRuntimeException(Res.expressionParserException_11)
                }

                _computeMode = ComputeMode.Default
                _expressionCanToFullComputeMode = false

                FactorCollection().apply {
                    for (factor in expressRight) {
                        registerAlias(factor, getOrCreateOverrideData(factor))
                    }
                } to felNode
            } else {
                getRightMember(expression, felNode)
            }


        // Promotion to Full needs both the context to ask for full mode and the expression to have
        // shown it can run that way.
        if (ctx.isFullComputeMode == true && _computeMode == ComputeMode.Default) {
            if (_expressionCanToFullComputeMode) _computeMode = ComputeMode.Full
        }

        // Only an explicit false demotes Full; a null context flag keeps whatever the analysis
        // chose, and FullNull is left unchanged by both checks.
        if (ctx.isFullComputeMode == false && _computeMode == ComputeMode.Full) {
            _computeMode = ComputeMode.Default
        }

        return DragonExpressionComputingUnit(expression, target, factors, computeMode, expr)
    }


    private fun analyzeFactorBroadcast(expr: IExpr, target: OverrideData, factors: FactorCollection) {
        // Broadcast analysis only applies in Default mode; Full and FullNull units skip it.
        if (_computeMode != ComputeMode.Default) {
            return
        }

        // The coefficient of each factor is computed against the target, the command filter and
        // the linked cubes.
        val broadcastCoefficients = factors.allFactorIterator().asSequence().map { it to OverrideData.broadcastCoefficient(it.data, target, ctx.cmdFilter, ctx.linkedCubes) }.toMap()

        // Only factors with a coefficient above one broadcast, so only these can have broadcasting
        // disabled.
        val broadcastFactors = broadcastCoefficients.filter { it.value > BigInteger.ONE }.keys.toList()

        if (broadcastFactors.isEmpty()) {
            return
        }

        // Capping at 16 bounds the power set built by getPrefectSubsets at 65536 subsets.
        if (broadcastFactors.size > 16) {
            return
        }

        val testComputingScope = TestComputingScope(ctx.cube, ctx.mainDimension, factors, emptyMap())
        val prefectSubset = getPrefectSubsets(broadcastFactors, { set ->
            var result = true
            // A subset passes only if, for both prime arrays, the expression gives null or a
            // default value while the subset's factors hold shuffled distinct primes and every
            // other factor reads as null.
            for (primes in listOf(primes1, primes2)) {
                val p = primes.copyOf()
                p.shuffle()
                // The 16-factor cap keeps this requirement true for primes1, which has 25 entries.
                require(p.size >= set.count())
                testComputingScope.factorsWithData = set.zip(p).toMap()

                if (!isNullOrDefaultValue(expr.testExecute(DragonObjectBinding(ctx.mainDimension?.members, testComputingScope)))) {
                    result = false;
                    break
                }
            }
            // The selector sums broadcast coefficients, so the chosen passing subset is the one
            // with the largest total coefficient.
            result
        }, { set -> set.fold(0.toBigInteger()) { sum, element -> sum + requireNotNull(broadcastCoefficients[element]) } })

        for (it in prefectSubset) {
            factors.disableBroadcast(it)
        }
    }

    /**
     * Test scope that resolves every lookup to a factor of totalFactors and returns its value from
     * factorsWithData, giving null for any factor not in the map.
     */
    class TestComputingScope(private val cube: Cube, private val mainDimension: Dimension?, private val totalFactors: IFactorCollection, var factorsWithData: Map<Factor, BigDecimal>) : IComputingScope {

        override fun getValue(factor: Factor): Any? {
            return factorsWithData[factor]
        }

        override fun getValue(member: Member): Any? {
            // Lookups by member are only possible when a main dimension exists, because the member
            // is placed on that dimension's position.
            val dimension = mainDimension ?: throw Res.getNullPointerException(Res.computingScopeException_1, member.name)
            val data = OverrideSingleData(cube.dimensions, dimension.position, member.position)
            return factorsWithData[totalFactors.getFactor(data)]
        }

        override fun getValue(data: OverrideData): Any? {
            return factorsWithData[totalFactors.getFactor(data)]
        }

        override fun getValue(dimAndMembers: String): Any? {
            return factorsWithData[totalFactors.getFactor(dimAndMembers)]
        }

        override fun getInternalVariable(varIndex: Int): Any {
            throw NotSupportedException()
        }

    }


    private fun parseCubeFun(targetCubeName: String, node: IFunctionExpr, factors: FactorCollection, realMeasure: String?): IExpr {
        // realMeasure is the default measure when the call names none, so it must be present.
        require(realMeasure != null)

        val size = node.subExprs.size

        // Accepts one to five arguments; any other count is rejected.
        if (size !in 1..5) {
            throw Res.getIllegalArgumentException(Res.expressionParserException_7)
        }


        var expressions = emptyArray<String>()

        // Each argument must be a string literal, with its quotes stripped, or an m(...) call
        // whose executed string array is kept in expressions and replaced by the marker "`"; only
        // one m call is allowed.
        val strExpr = node.subExprs.map { expr ->
            if (expr.isStringExpr) {
                expr.encode().let { it.substring(1, it.length - 1) }
            } else if (expr is IFunctionExpr && expr.name == "m") {
                require(expressions.isEmpty())
                "`".apply {
                    expressions = expr.execute(EmptyExecuteContext) as Array<String>
                }
            } else {
                throw NotSupportedException("cube function not support ${expr::class.java.name} expression：${expr.encode()}")
            }
        }


        // An empty first argument means the cube of the current target.
        val cubeName = strExpr[0].let {
            if (it.isEmpty()) {
                targetCubeName
            } else {
                it
            }
        }

        var override = ""

        var sandboxName = ""
        var measureName = ""
        // Layouts: with 2 or 3 arguments the second is the override; with 4 or 5 they are cube,
        // sandbox, measure, override. The third argument in the 3-argument form and the fifth in
        // the 5-argument form are not read here, and a single argument leaves the override empty.
        when (size) {
            2, 3 -> {
                override = strExpr[1]
            }
            4, 5 -> {
                sandboxName = strExpr[1]
                measureName = strExpr[2]
                override = strExpr[3]
            }
            else -> {
            }
        }

        // Example: sandbox "S" with no measure and realMeasure "M" gives "S_M"; without a sandbox
        // the named measure or realMeasure is used as it is.
        val measure = if (sandboxName.isNotEmpty()) {
            if (measureName.isNotEmpty()) {
                "${sandboxName}_${measureName}"
            } else {
                "${sandboxName}_${realMeasure}"
            }
        } else {
            if (measureName.isNotEmpty()) measureName else realMeasure
        }

        return createCubeFun(cubeName, override, factors, node.charIndexAtFormula, measure, expressions)
    }

    private fun createCubeFun(cubeName: String, override: String, factors: FactorCollection, charIndexAtFormula: Int, measure: String, expressions: Array<String>): IExpr {
        // The cube is registered first so that its workspace and metadata can be looked up on the
        // next line.
        ctx.linkedCubes.register(cubeName)
        val linkedCubeWorkspace = ctx.linkedCubes.getCubeWorkspace(cubeName)
        val cube = linkedCubeWorkspace.metadata

        var factor: Factor
        // With no override the factor covers the measure over the whole linked cube through
        // registerEmpty.
        if (override.isEmpty()) {
            factor = factors.registerEmpty(linkedCubeWorkspace.cubeId, cube.name, cube.dimensions, cube.measures[measure].position)
        } else {
            val measureIndex = cube.measures[measure].position

            // The "`" marker set by parseCubeFun means the override comes from the m(...) string
            // array rather than from text.
            factor = if (override != "`") {
                factors.register(linkedCubeWorkspace.cubeId, measureIndex, getOrCreateOtherCubeOverrideData(cube, override, measureIndex))
            } else {
                factors.register(linkedCubeWorkspace.cubeId, measureIndex, getOrCreateMoreOtherCubeOverrideData(cube, expressions, measureIndex))
            }
        }

        return FactoryExpr(factor, charIndexAtFormula)
    }

    private fun execVFun(node: IFunctionExpr, factors: FactorCollection, expression: String): IExpr {
        // encode() keeps the delimiters of a literal or reference, so each branch strips its first
        // and last characters to get the bare text.
        if (node.subExprs.isEmpty()) {
            throw Res.getRuntimeException(Res.expressionParserException_4, expression, node.name)
        }

        if (node.subExprs.size == 1) {
            val onlyChild = node.subExprs[0]
            // A single string argument is parsed as full override text, while a single reference
            // is treated as a one-element member list.
            if (onlyChild.isStringExpr) {
                val exprStr = onlyChild.encode()
                val factorText = exprStr.substring(1, exprStr.length - 1)
                val factor = factors.register(getOrCreateOverrideData(factorText))
                return FactoryExpr(factor, node.charIndexAtFormula)
            } else if (onlyChild.isRefExpr) {
                val exprStr = onlyChild.encode()
                val factorText = exprStr.substring(1, exprStr.length - 1)
                val factor = factors.register(getOrCreateMoreOverrideData(arrayOf(factorText)))
                return FactoryExpr(factor, node.charIndexAtFormula)
            } else {
                throw Res.getRuntimeException(Res.expressionParserException_9, expression, node.name)
            }
        } else {
            // With several arguments each one must be a reference or string, and together they
            // form one multi-member override.
            val dimAndMembers = node.subExprs.map { childNode ->
                if (!childNode.isRefExpr && !childNode.isStringExpr) {
                    throw Res.getRuntimeException(Res.expressionParserException_10, expression, node.name)
                } else {
                    childNode.encode().let { it.substring(1, it.length - 1) }
                }
            }.toTypedArray()
            val factor = factors.register(getOrCreateMoreOverrideData(dimAndMembers))
            return FactoryExpr(factor, node.charIndexAtFormula)
        }
    }

    /**
     * Keeps the parent and child index so a replacement node can be written back into the parent's
     * subExprs.
     */
    private data class IExprNode(val node: IExpr, val parentNode: IOpExpr?, val index: Int)

    private fun execIExprIterator(cubeName: String, nodeParam: IExpr, factors: FactorCollection, dims: DimensionCollection, expression: String, realMeasure: String?): IExpr {

        /**
         * Iterative depth-first walk; the root is the only entry pushed without a parent.
         */
        val nodeStack = Stack<IExprNode>().apply { push(IExprNode(nodeParam, null, -1)) }

        while (nodeStack.any()) {
            val (node, parentNode, index) = nodeStack.pop()

            if (node is IOpExpr) {
                if (node is IFunctionExpr && (node.name == "v" || node.name == "value")) {
                    val newNode = execVFun(node, factors, expression)
                    // replaceNode returns true only for the root, whose replacement is the whole
                    // result, so the walk can stop there.
                    if (replaceNode(IExprNode(node, parentNode, index), newNode)) {
                        return newNode
                    }
                } else if (node is IFunctionExpr && node.name == "cube") {
                    val newNode = parseCubeFun(cubeName, node, factors, realMeasure)

                    if (replaceNode(IExprNode(node, parentNode, index), newNode)) {
                        return newNode
                    }
                } else {
                    // Children are pushed rather than handled here; each child is replaced in its
                    // parent when it is popped later.
                    val list = node.subExprs
                    var constCount = 0
                    if (list.any()) {
                        list.forEachIndexed { i, expr ->
                            if (expr.isConstant) {
                                constCount++
                            }
                            nodeStack.push(IExprNode(expr, node, i))
                        }
                    }

                    // Full mode is chosen for a one-operand root negation, a one-operand node
                    // under plus or minus, or a multi-operand plus or minus; in every case at
                    // least one operand must be constant, for example a plus node whose second
                    // operand is 1.
                    if (constCount > 0) {
                        if (list.count() == 1 && ((parentNode == null && node.isNegative()
                                        || (parentNode != null && (parentNode.isOpPlus() || parentNode.isOpMinus()))))) {
                            _expressionCanToFullComputeMode = true
                            _computeMode = ComputeMode.Full
                        } else if (list.count() != 1 && (node.isOpPlus() || node.isOpMinus())) {
                            _expressionCanToFullComputeMode = true
                            _computeMode = ComputeMode.Full
                        }
                    }
                }
            } else if (node is IVariantExpr) {
                val newNode = execVariantExpr(node, factors, dims)
                if (replaceNode(IExprNode(node, parentNode, index), newNode)) {
                    return newNode
                }
            } else if (node is RefOtherExpr) {
                // A reference to another cube takes node.target as the cube and node.name as the
                // override, always with the main measure.
                require(ctx.realMainMeaName != null)
                val newNode = createCubeFun(node.target, node.name, factors, node.charIndexAtFormula, ctx.realMainMeaName!!, emptyArray())
                if (replaceNode(IExprNode(node, parentNode, index), newNode)) {
                    return newNode
                }
            } else if (node is IRefExpr) {
                val factor = factors.register(getOrCreateOverrideData(node.name))
                val newNode = FactoryExpr(factor, node.charIndexAtFormula)
                if (replaceNode(IExprNode(node, parentNode, index), newNode)) {
                    return newNode
                }
            }
        }
        /**
         * In every other case the root keeps its identity and its descendants have been replaced
         * in place.
         */
        return nodeParam
    }

    private fun setExpressionCanToFullComputeMode(expr: IExpr) {
        // The expression runs with a context that returns null for every input; a non-null result
        // means it yields a value even with no data, so it can run in Full mode.
        if (ctx.isFullComputeMode == true && !_expressionCanToFullComputeMode) {
            _expressionCanToFullComputeMode = expr.execute { null } != null
        }
    }

    // Returns true when the replaced node is the root, i.e. the new node becomes the whole expression.
    private fun replaceNode(oldNode: IExprNode, newNode: IExpr): Boolean {
        val parent = oldNode.parentNode ?: return true
        parent.subExprs[oldNode.index] = newNode
        return false
    }


    private fun execVariantExpr(node: IVariantExpr, factors: FactorCollection, dims: DimensionCollection): IExpr {
        // A bare variant name must be a member of the main dimension, so a main dimension is
        // required.
        val mainDimension = ctx.mainDimension ?: throw Res.getRuntimeException(Res.expressionParserException_1, node.name)

        // A negative position means the name is not a member of the main dimension.
        val memberPosition = mainDimension.members.tryGetFixedNumber(node.name)
        if (memberPosition < 0) {
            throw Res.getRuntimeException(Res.expressionParserException_2, mainDimension.name, node.name)
        }
        val factor = factors.register(OverrideSingleData(dims, mainDimension.position, memberPosition))
        return FactoryExpr(factor, node.charIndexAtFormula)
    }


    private fun getRightMember(expression: String, felNode: IExpr): Pair<FactorCollection, IExpr> {
        val factors = FactorCollection()

        // Both mode fields are reset here so that nothing from an earlier parse on this instance
        // carries over.
        _computeMode = ComputeMode.Default
        _expressionCanToFullComputeMode = false

        // A constant expression has no references to replace, so only the constant rules in
        // autoSetFullCompute apply.
        if (felNode.isConstant) {
            autoSetFullCompute(felNode)
            return Pair(factors, felNode)
        }

        val dims = ctx.cube.dimensions
        val realMeasure = ctx.realMainMeaName
        val cubeName = ctx.cube.name
        val newFelNode = execIExprIterator(cubeName, felNode, factors, dims, expression, realMeasure)

        setExpressionCanToFullComputeMode(newFelNode)


        return Pair(factors, newFelNode)
    }

    private fun autoSetFullCompute(felNode: IExpr) {
        // A null constant selects FullNull; a string or non-zero number selects Full, for example
        // "5" gives Full and "0" keeps Default.
        if (felNode.isNull) {
            _computeMode = ComputeMode.FullNull
            return
        }

        if (felNode.isStringExpr || !isZero(felNode.encode())) {
            _expressionCanToFullComputeMode = true
            _computeMode = ComputeMode.Full
        }
    }

    private fun isZero(text: String): Boolean {
        return try {
            // compareTo ignores scale, so "0.00" counts as zero; text that is not a number gives
            // false and is therefore treated as non-zero.
            text.toBigDecimal().compareTo(0.0.toBigDecimal()) == 0
        } catch (ex: Exception) {
            false
        }
    }
}
