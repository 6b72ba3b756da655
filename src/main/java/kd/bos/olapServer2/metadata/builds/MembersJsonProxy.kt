/*
 * Jackson serializes an instance as just the raw members bytes, ignoring name and dimensions.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonValue

class MembersJsonProxy(@field:JsonIgnore val name: String,
                       @field:JsonIgnore val dimensions: Array<String>,
                       @field:JsonValue val members: ByteArray)
