/*
 * Mutable counters for bloom filter hits, redo queries and redo reads, plus a timeout flag;
 * Jackson builds it through the annotated constructor, and each value defaults to zero or false.
 */
package kd.bos.olapServer2.common

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class RedoBloomFilterPerfInfo @JsonCreator constructor(
    @JsonProperty("hitBloomFilterCount") var hitBloomFilterCount: Long = 0,
    @JsonProperty("queryRedoCount") var queryRedoCount: Long = 0,
    @JsonProperty("readRedoCount") var readRedoCount: Long = 0,
    @JsonProperty("timeout") var timeout: Boolean = false){
}
