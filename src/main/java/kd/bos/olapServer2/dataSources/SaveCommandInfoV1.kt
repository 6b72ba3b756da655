/*
 * Save command variant whose JSON mapping ignores `fixedMeasures` and `ignoreDataLock`. Its
 * creator takes only the three lists and passes null fixed measures to the base class.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties("fixedMeasures", "ignoreDataLock")
public class SaveCommandInfoV1 : SaveCommandInfo {
    
    /**
     * Starts with three new empty lists.
     */
    public constructor(): this(mutableListOf<String>(), mutableListOf<String>(), mutableListOf<FixedDimension>()) {
    }
    
    /**
     * Jackson creates instances from these three properties, and fixed measures stay null.
     */
    @JsonCreator()
    public constructor(
            @JsonProperty("dimensions")
            dimensions: MutableList<String>,
            @JsonProperty("measures")
            measures: MutableList<String>,
            @JsonProperty("fixedDimensions")
            fixedDimensions: MutableList<FixedDimension>) :
            super(dimensions, measures, fixedDimensions, null) {
    }
}
