/*
 * Writes one result row by clearing a shared StringBuilder and then calling each field writer in
 * array order. A comma is appended to the builder before each writer after the first.
 */
package kd.bos.olapServer2.selects

/** 选择的字段的写到结果行中的函数.<p></p>
 * */
class SelectFieldsWriter(writers: Array<ISelectFieldWriter>, private val sb: StringBuilder) {

    // private fields -----------------------------------------------

    private val writers = writers

    // constructor -----------------------------------------------

    init {
        // At least one writer is needed, because write calls writers[0] unconditionally.
        require(writers.isNotEmpty())
    }

    // public -----------------------------------------------

    public fun write() {
        // Clearing first means the builder holds only the current row after each call.
        sb.setLength(0)
        this.writers[0].write()

        val length = this.writers.size
        // With n writers, n - 1 commas are appended, one before each writer after the first; for
        // example 3 writers give 2 commas.
        for (i in 1 until length) {
            sb.append(',')
            this.writers[i].write()
        }
    }
}
