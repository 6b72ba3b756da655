/*
 * Lets Jackson write a filter's members as a bare JSON array: dimension is ignored and members
 * becomes the whole value.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonValue

class XDimensionFilterJsonProxy(@JsonIgnore val dimension:String, @JsonValue val members: Array<String>) {

}
