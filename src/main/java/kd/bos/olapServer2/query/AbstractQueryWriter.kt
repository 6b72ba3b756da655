/*
 * Base class for query result writers: it builds one select-field writer per selected name, counts
 * rows, and reports timing and output statistics. Construction reports the calculating state.
 * createWriters sends each field to the subclass factory for its kind. writeRow delegates to
 * writeRowCore and then counts the row. writeEnd calls writeEndCore, then reports finishing and
 * adds the row count to selectOutputCount.
 */
package kd.bos.olapServer2.query

import java.util.ArrayList

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.ISelectFieldWriter

abstract class AbstractQueryWriter<TD, TM>(
   protected val dimensions : ArrayList<TD>,
   protected val measures : ArrayList<TM>) : IQueryWriter {
   init {
      StandardCommandStatistics.reportTimeState(CommandStatisticsItem.calculating)
   }
   protected fun <TWriter : ISelectFieldWriter> createWriters(selectNames : Iterable<String>,
                                                              selectFields : ISelectFieldCollection) : ArrayList<TWriter> {
      // Capacity and the final require both use the combined list sizes, so with two dimensions
      // and one measure exactly three names must be given or the require fails.
      val writers =ArrayList<TWriter>(measures.size + dimensions.size)
      selectNames.forEach {
         val field = selectFields[it] ;
         val writer = when (field)
         {
            is IDimensionSelectField -> createDimensionWriter(it, field)
            is IMeasureSelectField -> createMeasureWriter(it, field)
            else -> throw NotSupportedException("not supported field $field")
         }
         // The cast to TWriter is unchecked because of type erasure, so a factory result of
         // another writer type is not caught at this point.
         writers.add(writer as TWriter)
      }
      require(writers.size == measures.size + dimensions.size)
      return writers
   }

   protected abstract fun createDimensionWriter(
      selectName : String,
      dimField: IDimensionSelectField) : ISelectFieldWriter

   protected abstract fun createMeasureWriter(
      selectName : String,
      meaField : IMeasureSelectField) : ISelectFieldWriter

   /**
    * The count grows only after writeRowCore returns, so a row whose write throws is not counted.
    */
   private var selectCount : Long = 0L
   override fun writeRow() {
      writeRowCore()
      selectCount++
   }

   protected abstract fun writeRowCore()

   override fun writeEnd() {
      writeEndCore()
      StandardCommandStatistics.reportTimeState(CommandStatisticsItem.finishing)
      StandardCommandStatistics.inc(CommandStatisticsItem.selectOutputCount, selectCount)
   }

   protected abstract fun writeEndCore()
}
