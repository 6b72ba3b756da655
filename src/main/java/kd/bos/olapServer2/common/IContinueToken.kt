/*
 * Adds a canContinue test to the checkInterval inherited from IChecker.
 */
package kd.bos.olapServer2.common

interface IContinueToken : IChecker {
    fun canContinue() : Boolean
}
