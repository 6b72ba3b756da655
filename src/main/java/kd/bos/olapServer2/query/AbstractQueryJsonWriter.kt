/*
 * Streams query results as JSON through a UTF-8 writer over the given output stream. A subclass
 * sets state to 1 and fills writers. writeHead then writes the serialized select metadata,
 * followed by the dataValues key, so that rows can follow. writeEndCore only flushes.
 */
package kd.bos.olapServer2.query

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.ArrayList

import kd.bos.olapServer2.selects.ISelectFieldWriter
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

abstract class AbstractQueryJsonWriter<TMetadata : Iterable<String>, TD, TM>
        (private val selectMetadata : TMetadata,
         dimensions : ArrayList<TD>,
         measures : ArrayList<TM>,
         outputStream : OutputStream) : AbstractQueryWriter<TD, TM>(dimensions, measures) {
   companion object {
      /**
       * Starts on a new line so the key comes after the metadata JSON; the raw string carries its
       * own quotes and colon.
       */
      private val dataValues = System.lineSeparator() + """"dataValues":"""
   }

   protected val outputWriter = OutputStreamWriter(outputStream, "UTF-8")
   protected var writers = arrayOf<ISelectFieldWriter>()
   protected var state = 0

   override fun writeHead() {
      require(state == 1)
      checkWriter()
      val mapper = JsonHelper.mapper
      val json = mapper.writeValueAsString(selectMetadata)
      outputWriter.write(json)
      outputWriter.write(dataValues)
      state = 2
   }

   private fun checkWriter() {
      writers.forEach {w ->
         if (w == null)
         {
            throw Res.getRuntimeException(Res.queryJsonWriterException_1);
         }
      }
   }

   override fun writeEndCore() {
      outputWriter.flush()
   }

}
