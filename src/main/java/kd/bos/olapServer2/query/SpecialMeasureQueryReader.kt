/*
 * Filters a query reader's rows, skipping each row unless a test on its measure fields or a where
 * expression passes. filterFields builds an iterator that keeps advancing its parent until a test
 * passes. excludeSpecialMeasure and whereFilter each pair such an iterator with the original
 * reader in a QueryNextProxyReader. Field values are read right after each parent next(), so every
 * test sees the row just reached.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader

// Keeps only the rows of the parent for which at least one of the fields passes the filter.
inline fun <TParent : IIterator, TField> TParent.filterFields(
    selectFields: Array<out TField>,
    crossinline fieldFilter: TField.() -> Boolean
): IIterator {
    // An empty field array returns the parent unchanged, so nothing is dropped. Sizes 1 and 2 test
    // their fields directly instead of looping over the array.
    return when (selectFields.size) {
        0 -> this
        1 -> {
            val field = selectFields[0]
            object : IIterator {
                override fun next(): Boolean {
                    // Skips rejected rows and returns false only once the parent is exhausted.
                    while (this@filterFields.next()) {
                        if (field.fieldFilter()) {
                            return true
                        }
                    }
                    return false
                }
            }
        }
        2 -> {
            val field0 = selectFields[0]
            val field1 = selectFields[1]
            object : IIterator {
                override fun next(): Boolean {
                    while (this@filterFields.next()) {
                        if (field0.fieldFilter() || field1.fieldFilter()) {
                            return true
                        }
                    }
                    return false
                }
            }
        }
        else -> {
            val parent = this
            object : IIterator {
                override fun next(): Boolean {
                    while (parent.next()) {
                        if (selectFields.any { it.fieldFilter() }) {
                            return true
                        }
                    }
                    return false
                }
            }
        }
    }
}

fun <TParent : IIterator> TParent.notUndefinedIterator(vararg selectFields: IMeasureSelectField): IIterator {
    // Compares by identity against the undefined marker, so null values still pass.
    return this.filterFields(selectFields) { this.current !== undefined }
}

fun IQueryReader.excludeSpecialMeasure(excludeNull: Boolean, excludeNullOrDefault: Boolean): IQueryReader {
    // With both flags false, the reader itself is returned without a wrapper.
    if (!excludeNull && !excludeNullOrDefault) {
        return this
    }

    val selectFields = this.selectFields.filterIsInstance<IMeasureSelectField>().toTypedArray()
    if (selectFields.any()) {

        // excludeNullOrDefault wins when both flags are set. With only excludeNull set, a row
        // whose measure holds a default value is kept, while a row holding null is dropped.
        val fieldFilter: IMeasureSelectField.() -> Boolean = if (excludeNullOrDefault) {
            { !DragonEngine.isNullOrDefaultValue(current) && current != undefined }
        } else {
            { current != null && current != undefined }
        }

        val itr = this.filterFields(selectFields, fieldFilter)

        return QueryNextProxyReader(this, itr)
    }

    // Readers without measure fields are returned unfiltered.
    return this
}

fun IQueryReader.whereFilter(expression: IExpr?):IQueryReader {

    if (expression != null) {
        try {
            val selectFields = this.selectFields.asSequence()
                    .filterIsInstance<IMeasureSelectField>()

            val measureSize = selectFields.count()
            // With no measure fields this throws IllegalArgumentException, which the catch below
            // handles by closing the reader and rethrowing.
            require(measureSize > 0)
            val itr: IIterator
            val execContext: IExecuteContext
            if (measureSize == 1){
                val measure = selectFields.first()
                execContext = SingleMeasureExecuteContext(measure)

                itr = object :IIterator{
                    override fun next(): Boolean {
                        while (this@whereFilter.next()){
                           if(expression.execute(execContext) as Boolean){
                               return true;
                           }
                        }
                        return false
                    }
                }

            }else{
                // Gets every select field, not just the measures.
                execContext = MoreMeasureExecuteContext(this.selectFields);
                itr = object :IIterator{
                    override fun next(): Boolean {
                        while (this@whereFilter.next()){
                            // The result is cast to Boolean during next(), which runs outside the
                            // try, so the catch below does not close the reader for a cast
                            // failure.
                            if(expression.execute(execContext) as Boolean){
                                return true;
                            }
                        }
                        return false
                    }
                }
            }

            return QueryNextProxyReader(this, itr)

        }catch (ex:Exception){
            this.close()
            throw  ex
        }
    }
    // A null expression leaves the reader unchanged.
    return this;
}
