/*
 * Base for an assignment-like expression made of a left member, right members and expression text.
 * Jackson builds it through the annotated constructor and writes the same three JSON names via the
 * getters.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

public abstract class LambdaExpression
    @JsonCreator
    public constructor(
        @JsonProperty("leftMember") @field:JsonIgnore @get:JsonProperty("leftMember") public var expressLeft : String,
        @JsonProperty("rightMembers") @field:JsonIgnore @get:JsonProperty("rightMembers") public var expressRight : List<String>,
        @JsonProperty("expression") @field:JsonIgnore @get:JsonProperty("expression") public var expression : String

        ) : IExpressionItem{
    // Right members are left out; for example, left "a" with expression "b+c" gives "a = b+c".
    public override fun toString() :String{
        return ("$expressLeft = $expression");
    }
}
