/*
 * Writes query output in three phases: head, each row, then end.
 */
package kd.bos.olapServer2.query

interface IQueryWriter {
    fun writeHead();
    fun writeRow();
    fun writeEnd();
}
