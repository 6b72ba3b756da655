/*
 * Supplies checkInterval, which is 1 unless an implementer overrides it.
 */
package kd.bos.olapServer2.common

interface IChecker {
    val checkInterval: Int
        get() = 1

}
