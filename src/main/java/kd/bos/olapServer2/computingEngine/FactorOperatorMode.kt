/*
 * Lists three modes: plus, subtract, and a catch-all other.
 */
package kd.bos.olapServer2.computingEngine

enum class FactorOperatorMode {
    PLUS,
    SUBTRACT,
    OTHER
}
