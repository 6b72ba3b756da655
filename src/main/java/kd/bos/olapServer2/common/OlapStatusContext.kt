/*
 * Immutable holder of a single isMaster flag, set at construction.
 */
package kd.bos.olapServer2.common

class OlapStatusContext(val isMaster: Boolean)
