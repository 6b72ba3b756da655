/*
 * Stores aggregation factors column by column. Each factor's xId, member, id and operator becomes
 * an int, and each goes into its own run-length encoded column in columnsData. Members are stored
 * as fixed numbers, operators as ordinals, and ids as 1-based indexes into a list held by idField.
 * A Writer appends rows, which become visible only when its flush publishes the new size. A Reader
 * reads one value from each of the four columns per row.
 */
package kd.bos.olapServer2.metadata.expressions

import java.io.ByteArrayInputStream
import java.io.Flushable
import kd.bos.olapServer2.backup.bigFile.RunLengthIntListReader
import kd.bos.olapServer2.backup.bigFile.RunLengthIntListWriter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream

class AggFactorCollectionByColumn : Collection<AggFactor> {
    private val factorField: MemberSerializer

    /**
     * Holds every non-null id encoded so far, in write order; all writers and readers of this
     * collection share it, and id codes index into it.
     */
    private val idField: StringSerializer

    private val operatorField: EnumSerializer<AggOperators>

    // one run-length encoded column each for xId, factor, id and operator
    private val columnsData = Array(4) { _ -> RecycledByteArrayOutputStream.EMPTY_BYTE_ARRAY }

    /**
     * Number of rows published by the last successful Writer.flush; readers stop here, so rows
     * added but not yet flushed stay invisible.
     */
    override var size = 0
        private set

    constructor(members: MemberCollection) {
        factorField = MemberSerializer(members)
        operatorField = EnumSerializer(AggOperators.values())
        idField = StringSerializer(ArrayList())
    }

    override fun isEmpty(): Boolean {
        return size == 0
    }

    override fun iterator(): Iterator<AggFactor> {
        return Reader()
    }

    override fun containsAll(elements: Collection<AggFactor>): Boolean {
        throw NotSupportedException("not support")
    }

    override fun contains(element: AggFactor): Boolean {
        throw NotSupportedException("not support")
    }

    fun createWriter(): Writer {
        return Writer()
    }

    private fun toIntReader(bytes: ByteArray): RunLengthIntListReader {
        return RunLengthIntListReader(ByteArrayInputStream(bytes))
    }

    /**
     * Bytes the stream hands to the callback are copied, trimmed to their used length, into
     * columns[columnIndex], where readers created afterwards pick them up.
     */
    private fun toIntWriter(columns: Array<ByteArray>, columnIndex: Int): RunLengthIntListWriter {
        val stream1 =
            RecycledByteArrayOutputStream(columns[columnIndex]) { bytes: ByteArray, size: Int -> columns[columnIndex] = bytes.copyOf(size) }
        return RunLengthIntListWriter(stream1)
    }

    /**
     * Encodes a member by its original fixed number; decode looks that number up again in the
     * member collection given to the constructor.
     */
    private class MemberSerializer(private val members: MemberCollection) {
        fun encode(obj: Member): Int {
            return obj.originalFixedNumber
        }

        fun decode(value: Int): Member {
            return members.getMemberByFixedNumber(value)
        }
    }

    private class EnumSerializer<T : Enum<T>> {
        private val values: Array<T>

        internal constructor(values: Array<T>) {
            this.values = values
        }

        /**
         * Uses the ordinal, so decode needs values in declaration order, which
         * AggOperators.values() supplies.
         */
        fun encode(obj: T): Int {
            return obj.ordinal
        }

        fun decode(value: Int): T {
            return values[value]
        }
    }

    // 0 stands for null, other codes are 1-based indexes into values
    private class StringSerializer {
        private val values: MutableList<String>

        internal constructor(values: MutableList<String>) {
            this.values = values
        }

        /**
         * Each non-null string is appended, even a duplicate, and its code is the new list size:
         * on an empty list encode("a") gives 1, encode("b") gives 2, and decode(2) returns "b".
         */
        fun encode(obj: String?): Int {
            return if (obj == null) 0 else {
                values.add(obj)
                values.size
            }
        }

        fun decode(value: Int): String? {
            return if (value == 0) null else values[value - 1]
        }
    }

    /**
     * Captures the published size at creation and counts appended rows in _newSize; every add
     * writes one value to each of the four column writers, which keeps the columns aligned.
     */
    inner class Writer : Flushable {
        private val xIdWriter = toIntWriter(columnsData, 0)
        private val factorWriter = toIntWriter(columnsData, 1)
        private val idWriter = toIntWriter(columnsData, 2)
        private val operatorWriter = toIntWriter(columnsData, 3)
        private var _oldSize: Int
        private var _newSize: Int

        init {
            _oldSize = this@AggFactorCollectionByColumn.size
            _newSize = _oldSize
        }

        fun add(obj: AggFactor) {
            add(obj.xId, obj.factor, obj.id, obj.operator)
        }

        fun add(xId: Int, factor: Member, id: String?, operator: AggOperators) {
            // MAX_VALUE is reserved as the encoding of -1, so a real xId with that value could not
            // be told apart on read; for example, add(-1, m, null, op) writes MAX_VALUE, m's fixed
            // number, 0 and op's ordinal.
            require(xId != Integer.MAX_VALUE)
            _newSize++
            // -1 is stored as Integer.MAX_VALUE
            if (xId == -1) {
                xIdWriter.write(Integer.MAX_VALUE)
            } else {
                xIdWriter.write(xId)
            }
            factorWriter.write(factorField.encode(factor))
            idWriter.write(idField.encode(id))
            operatorWriter.write(operatorField.encode(operator))
        }

        override fun flush() {
            // Fails if another writer has published since this one was created, because this
            // writer's rows assume the old size; on success _oldSize follows size, so the same
            // writer can keep adding and flush again.
            if (size != _oldSize) {
                throw NotSupportedException("not support.")
            }
            size = _newSize
            _oldSize = size
            xIdWriter.flush()
            factorWriter.flush()
            idWriter.flush()
            operatorWriter.flush()
        }
    }

    /**
     * Takes the column byte arrays current at creation and turns MAX_VALUE back into -1.
     */
    private inner class Reader : Iterator<AggFactor> {
        private var _cursor: Int

        private val xIdReader = toIntReader(columnsData[0])

        private val factorReader = toIntReader(columnsData[1])

        private val idReader = toIntReader(columnsData[2])

        private val operatorReader = toIntReader(columnsData[3])

        init {
            _cursor = 0
        }


        override fun hasNext(): Boolean {
            return _cursor != size
        }

        override fun next(): AggFactor {
            if (_cursor >= size) {
                throw NoSuchElementException()
            }
            _cursor++
            val xId = xIdReader.read()
            return AggFactor(
                if (xId == Integer.MAX_VALUE) -1 else xId,
                factorField.decode(factorReader.read()),
                idField.decode(idReader.read()),
                operatorField.decode(operatorReader.read())
            )
        }
    }
}
