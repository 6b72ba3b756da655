package kd.bos.olapServer2.dataSources

/**
 * A member given as "number:name" in saved rows: the member's number in the save command with the
 * member's name.
 */
data class IntStringPair(val number: Int, val value: String)
