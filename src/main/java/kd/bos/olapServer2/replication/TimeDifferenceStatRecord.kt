/*
 * Mutable holder pairing a current page number with a time difference.
 */
package kd.bos.olapServer2.replication

class TimeDifferenceStatRecord(var currentPage:Long,var diffTime:Long)
