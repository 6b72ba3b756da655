/*
 * Pairs a cube id with a measure index as a value key.
 */
package kd.bos.olapServer2.computingEngine

data class CubeMeasureKey(val cubeId:Int,val measureIndex:Int)
