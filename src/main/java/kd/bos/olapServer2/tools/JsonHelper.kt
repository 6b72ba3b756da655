/*
 * Holds one shared Jackson ObjectMapper, which leaves null fields out and keeps the target stream
 * open after writing, and a plain JsonFactory.
 */
package kd.bos.olapServer2.tools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    val mapper = ObjectMapper().apply {
        setSerializationInclusion(JsonInclude.Include.NON_NULL)
        configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)
    }

    val defaultFactory = JsonFactory()
}
