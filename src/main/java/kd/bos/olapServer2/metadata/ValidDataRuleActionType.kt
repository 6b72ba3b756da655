/*
 * Names four kinds of valid data rule action, with no data attached.
 */
package kd.bos.olapServer2.metadata

enum class ValidDataRuleActionType {
    ValidRule,
    ValidSet,
    ValidSetDim,
    ValidSetFilterItem,
}
