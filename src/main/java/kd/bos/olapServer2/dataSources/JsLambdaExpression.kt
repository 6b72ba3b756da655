/*
 * A LambdaExpression whose no-arg form starts with an empty left side, right members and
 * expression.
 */
package kd.bos.olapServer2.dataSources

public class JsLambdaExpression(expressLeft: String, expressRight: List<String>, expression: String)
    : LambdaExpression(expressLeft, expressRight, expression)
{
    constructor()
            : this("", ArrayList<String>() , "") {
    }
}
