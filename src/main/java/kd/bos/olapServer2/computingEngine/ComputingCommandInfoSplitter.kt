/*
 * Turns one computing command into a list of task builders, each carrying a ComputingLevel built
 * from the context's filter and linked cubes. Non-serial commands, and commands with one item, go
 * into a single builder. Serial commands are walked in order, with a stack holding at most one
 * open builder. A lambda or aggregation is added to the open builder while the validator accepts
 * it. Otherwise that builder is closed into the result, the validator is reset and the item starts
 * a fresh builder. Multi-dimension aggregations always get a builder of their own.
 */
package kd.bos.olapServer2.computingEngine

import java.util.Stack

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTaskBuilder
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.IExpressionItem
import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer2.transactions.WriteTransaction

internal class ComputingCommandInfoSplitter(
    private val command: ComputingCommandInfo,
    private val transaction: WriteTransaction?,
    private val computingContext: ComputingContext)
{
    /**
     * Its checks cover the units added since the last clear, which happens each time a builder is
     * closed.
     */
    private val computingUnitValidator = ComputingUnitValidator(this.computingContext.cmdFilter, true)

    fun splitCommand(): List<ComputingTaskBuilder> {
        if (this.command.expressionItems.isEmpty()) return listOf()
        if (this.command.expressionItems.size == 1) return singleBuilder()
        if (!this.command.isSerial) {
            return singleBuilder()

        } else {
            return this.splitCommandCore()
        }
    }

    /**
     * Aggregations go through builder.add, while every other item is converted to a unit and added
     * to the level directly.
     */
    private fun singleBuilder(): List<ComputingTaskBuilder> {
        val builder = this.newComputingTaskBuilder()
        for (expressionItem in this.command.expressionItems) {
            if (expressionItem is AggExpression) {
                builder.add(expressionItem)
            }
            else {
                val unit = builder.convert(expressionItem)
                builder.computingLevel.addAnyUnit(unit)
            }
        }
        return listOf(builder)
    }

    private fun newComputingTaskBuilder(): ComputingTaskBuilder {
        val computingLevel = ComputingLevel(this.computingContext.cmdFilter, this.command.includeDynamicMemberWhenNullFilter, this.computingContext.linkedCubes)
        val builder = ComputingTaskBuilder(this.command, this.computingContext, this.transaction, computingLevel)
        return builder
    }

    private fun splitCommandCore(): List<ComputingTaskBuilder> {
        val result = mutableListOf<ComputingTaskBuilder>()

        val stack = Stack<ComputingTaskBuilder>()
        for (expression in this.command.expressionItems) {
            when (expression) {
                is MultiDimensionAggExpression -> {
                    dealMultiDimensionAggExpression(stack, expression, result)
                }
                is AggExpression -> {
                    dealAggExpression(stack, expression, result)
                }
                is LambdaExpression -> {
                    dealLambdaExpression(stack, expression, result)
                }
                else -> {
                    throw NotSupportedException("not supported unitType")
                }
            }
        }
        // The last open builder is still on the stack after the loop and must be flushed, or its
        // units would not be returned.
        if (!stack.isEmpty()) {
            val o = stack.pop()
            result.add(o)
        }

        // Reset so that a later call on this splitter starts with no recorded units.
        this.computingUnitValidator.clear()
        return result
    }

    private fun dealLambdaExpression(stack: Stack<ComputingTaskBuilder>, expression: LambdaExpression, result: MutableList<ComputingTaskBuilder>) {
        val (notData, currentBuilder) = this.initStack(stack)
        val unit = currentBuilder.convert(expression)
        require(unit is ExpressionComputingUnit)
        // A unit the validator rejects is still kept when its builder was just created. This means
        // the retry after closing a builder always succeeds, and the recursion goes only one level
        // deep.
        if (this.computingUnitValidator.check(unit) || notData) {
            currentBuilder.computingLevel.add(unit)
        } else {
            val o = stack.pop()
            result.add(o)
            this.computingUnitValidator.clear()
            dealLambdaExpression(stack, expression, result)
        }
    }

    /**
     * Returns true with a newly pushed builder when the stack is empty, or false with the open
     * builder on top.
     */
    private fun initStack(stack: Stack<ComputingTaskBuilder>): Pair<Boolean, ComputingTaskBuilder> {
        val notData: Boolean
        val builder: ComputingTaskBuilder

        if (!stack.isEmpty()) {
            notData = false
            builder = stack.peek()
        } else {
            notData = true
            builder = this.newComputingTaskBuilder()
            stack.push(builder)
        }

        val currentBuilder = builder
        return Pair(notData, currentBuilder)
    }

    private fun dealMultiDimensionAggExpression(stack: Stack<ComputingTaskBuilder>, expression: IExpressionItem, result: MutableList<ComputingTaskBuilder>) {
        // The open builder is closed first. The new builder goes straight to the result without
        // being pushed, so the next lambda or aggregation opens a fresh builder.
        if (!stack.isEmpty()) {
            val o = stack.pop()
            result.add(o)
        }

        val builder = this.newComputingTaskBuilder()
        val unit = builder.convert(expression)
        builder.computingLevel.addAnyUnit(unit)
        result.add(builder)

        this.computingUnitValidator.clear()
    }

    private fun dealAggExpression(stack: Stack<ComputingTaskBuilder>, expression: AggExpression, result: MutableList<ComputingTaskBuilder>) {
        val (notData, currentBuilder) = this.initStack(stack)
        val unit = currentBuilder.convert(expression)
        require(unit is AggComputingUnit)
        if (this.computingUnitValidator.check(unit) || notData) {
            currentBuilder.add(expression)
        } else {
            val o = stack.pop()
            result.add(o)
            this.computingUnitValidator.clear()
            dealAggExpression(stack, expression, result)
        }
    }
}
