/*
 * Builds a row iterator over the JSON body of a save command, picking the parse format from the
 * command's class: V1 commands get DataValuesIteratorV1, V2 commands get V2, and any other command
 * gets V3. Each row holds the command's measures first, then its dimensions, typed by
 * getDataTypes. Every iterator refills one shared values array and returns it, so a caller must
 * copy a row before moving on. Input is consumed in hasNext, so exactly one hasNext call must come
 * before each next.
 */
package kd.bos.olapServer2.storages

import java.io.BufferedReader
import java.io.Reader

import kd.bos.olapServer2.dataSources.ArrayJsonReader
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV1
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.tools.Res

internal object SaveDataValuesIterators {
    internal fun createDataValuesIterator(
        cube: Cube,
        saveCommandInfo: SaveCommandInfo,
        reader: BufferedReader
    ): Iterator<Array<Any?>> {
        val vtypes = getDataTypes(saveCommandInfo, cube)
        if (saveCommandInfo is SaveCommandInfoV1) {
            return DataValuesIteratorV1(reader, vtypes)
        } else return if (saveCommandInfo is SaveCommandInfoV2) {
            DataValuesIteratorV2(reader, vtypes)
        } else {
            DataValuesIteratorV3(reader, vtypes)
        }
    }

    /**
     * Measure slots take the cube measure's data type and dimension slots are always string. For
     * example, 2 measures and 3 dimensions give 5 types: indices 0–1 come from the cube and 2–4
     * are string.
     */
    private fun getDataTypes(cmd: SaveCommandInfo, cube: Cube): Array<OlapDataTypes?> {
        val meas = cube.measures
        val ds = cmd.measures.size
        val vtypes = arrayOfNulls<OlapDataTypes>(ds + cmd.dimensions.size)
        for (i in vtypes.indices) {
            vtypes[i] =
                if (i < ds) meas[cmd.measures[i]].dataType else OlapDataTypes.string
        }
        return vtypes
    }

    /**
     * 从逐行的数据外包json中获取数据行
     */
    private class DataValuesIteratorV1(
        private val br: BufferedReader,
        private val valueTypes: Array<OlapDataTypes?>
    ) : Iterator<Array<Any?>> {
        private val values = arrayOfNulls<Any>(valueTypes.size)
        private var line = ""
        /**
         * Each call consumes one line. At end of input, line is reset to empty.
         */
        override fun hasNext(): Boolean {
            val ln = br.readLine()
            if (ln != null) {
                line = ln
                return true
            }
            line = ""
            return false
        }

        override fun next(): Array<Any?> {
            try {
                val ln = line
                val sr = ln.reader()
                // The wrapper prefix is 14 characters long. For a line like
                // {"dataValues":[1,"a"]}, p1 is 0 and the reader skips to the "["; a line without
                // the prefix is parsed from its start.
                val p1 = ln.indexOf("{\"dataValues\":")
                if (p1 >= 0) {
                    sr.skip((p1 + 14).toLong())
                }
                sr.use {
                    val r = ArrayJsonReader(valueTypes, sr, 1)
                    if (r.next()) r.read(values)
                }
            } catch (ex: Exception) {
                // The full text of the failing line is included in the error.
                throw Res.getRuntimeException(Res.saveCommandExecutorException_6, ex, line, ex.message)
            }

            return values
        }
    }

    /**
     * 从逐行的数据行的json中获取数据行
     */
    private class DataValuesIteratorV2(
        br: Reader,
        valueTypes: Array<OlapDataTypes?>
    ) : Iterator<Array<Any?>> {
        private val reader = ArrayJsonReader(valueTypes, br, 1)
        private val values = arrayOfNulls<Any>(valueTypes.size)
        private var lineCount = 0
        override fun hasNext(): Boolean {
            try {
                // The count goes up before reading, so the reported position lineCount - 1 starts
                // at zero: a failure on the third call reports 2.
                lineCount++
                return if (reader.next())
                    reader.read(values) else false
            } catch (ex: Exception) {
                throw RuntimeException(Res.format(Res.saveCommandExecutorException_6, lineCount - 1, ex.message), ex)
            }
        }

        override fun next(): Array<Any?> {
            return values
        }

    }

    /**
     * 从整体数据包json中获取数据行
     */
    private class DataValuesIteratorV3(
        br: Reader,
        valueTypes: Array<OlapDataTypes?>
    ) : Iterator<Array<Any?>> {
        /**
         * Unlike V1 and V2, ArrayJsonReader is built here without the third argument 1.
         */
        private val reader = ArrayJsonReader(valueTypes, br)
        private val values = arrayOfNulls<Any>(valueTypes.size)
        private var lineCount = 0
        override fun hasNext(): Boolean {
            try {
                lineCount++
                return if (reader.next()) reader.read(values) else false
            } catch (ex: Exception) {
                throw Res.getRuntimeException(Res.saveCommandExecutorException_6, ex, lineCount - 1, ex.message)
            }

        }

        override fun next(): Array<Any?> {
            return values
        }
    }
}
