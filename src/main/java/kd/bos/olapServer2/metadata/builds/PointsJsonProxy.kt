/*
 * Jackson writes only the points bytes, as a Base64 string. name and dimensions stay out of the
 * JSON.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonValue

class PointsJsonProxy(@JsonIgnore val name:String ,@JsonIgnore val dimensions:Array<String>, @JsonValue  val points: ByteArray) {

}
