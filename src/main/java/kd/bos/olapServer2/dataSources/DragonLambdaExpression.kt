/*
 * A LambdaExpression subtype whose no-argument constructor passes empty strings and an empty list.
 */
package kd.bos.olapServer2.dataSources

class DragonLambdaExpression(expressLeft: String, expressRight: List<String>, expression: String) : LambdaExpression(expressLeft, expressRight, expression) {
    constructor() : this("", mutableListOf<String>(), "")
}
