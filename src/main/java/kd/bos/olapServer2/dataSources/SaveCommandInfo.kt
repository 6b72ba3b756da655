/*
 * Describes a save command through JSON-mapped lists of dimension names, measure names, fixed
 * dimension pairs and optional fixed measures, plus optional flags. The chaining `add*` methods
 * append to the lists passed to the constructor. The flags are stored as nullable Booleans, and
 * each getter reports a missing value as false.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.tools.Res

public open class SaveCommandInfo : CommandInfo {
    public var dimensions: MutableList<String>;
    
    public var measures: MutableList<String>;
    
    public var fixedDimensions: MutableList<FixedDimension>;
    
    /**
     * Null when built through the shorter constructors.
     */
    public var fixedMeasures: MutableList<FixedMeasureItem>? = null;
    
    /**
     * Appends in argument order and returns this instance for chaining.
     */
    public fun addDimensions(vararg dimensions: String): SaveCommandInfo {
        this.dimensions.addAll(listOf(*dimensions));
        return this;
    }
    public fun addMeasures(vararg measures: String): SaveCommandInfo {
        this.measures.addAll(listOf(*measures));
        return this;
    }
    
    /**
     * Arguments alternate name and value, for example ("Year","2020","Org","A") adds two
     * `FixedDimension` items. Any odd count, including one, throws before anything is added.
     */
    public fun addFixedDimension(vararg fixedDim: String): SaveCommandInfo {
        if (fixedDim.size == 1 || fixedDim.size % 2 == 1) {
            throw Res.getRuntimeException(Res.saveCommandInfoException_1);
        }
        
        // Zero arguments add nothing.
        if (fixedDim.size == 0) {
            return this;
        }
        
        // Each even index starts a pair, and the odd count was rejected above, so `it + 1` is
        // always in range.
        fixedDim.indices.filter {it % 2 == 0 }
        .forEach {
            val fixedItem = FixedDimension(fixedDim[it], fixedDim[it +1]);
            fixedDimensions.add(fixedItem);
        };
        return this;
    }
    
    public constructor(): this(mutableListOf<String>(), mutableListOf<String>(), mutableListOf<FixedDimension>()) {
    }
    
    /**
     * Leaves `fixedMeasures` null.
     */
    public constructor(dimensions: MutableList<String>, measures: MutableList<String>, fixedDimensions: MutableList<FixedDimension>): this(dimensions, measures, fixedDimensions, null) {
    }
    
    /**
     * Jackson uses this form, and it keeps the given lists themselves rather than copies.
     */
    @JsonCreator()
    public constructor(
            @JsonProperty("dimensions")
            dimensions: MutableList<String>,
            @JsonProperty("measures")
            measures: MutableList<String>,
            @JsonProperty("fixedDimensions")
            fixedDimensions: MutableList<FixedDimension>,
            @JsonProperty("fixedMeasures") fixedMeasures: MutableList<FixedMeasureItem>?) {
        this.dimensions = dimensions;
        this.measures = measures;
        this.fixedDimensions = fixedDimensions;
        this.fixedMeasures = fixedMeasures;
    }
    
    /**
     * The setter stores null in place of false, so a value set through the property is either true
     * or null. The getter treats null as false.
     */
    @JsonProperty("isIncrement")
    private var _isIncrement: Boolean? = null;
    @get:JsonIgnore
    public var isIncrement:Boolean get() = _isIncrement ?: false;
    set(value) {_isIncrement = value.takeIf{it };}
    
    @JsonProperty("disallowDynamicData")
    private var _disallowDynamicData: Boolean? = null;
    @get:JsonIgnore
    public var disallowDynamicData:Boolean get() = _disallowDynamicData ?: false;
    set(value) {_disallowDynamicData = value.takeIf{it };}
    
    @JsonProperty("disallowInvalidData")
    private var _disallowInvalidData: Boolean? = null;
    @get:JsonIgnore
    public var disallowInvalidData:Boolean get() = _disallowInvalidData ?: false;
    set(value) {_disallowInvalidData = value.takeIf{it };}
    
    @JsonProperty("disallowLockData")
    private var _disallowLockData: Boolean? = null;
    @get:JsonIgnore
    public var disallowLockData:Boolean get() = _disallowLockData ?: false;
    set(value) {_disallowLockData = value.takeIf{it };}
    
    @JsonProperty("ignoreDataLock")
    private var _ignoreDataLock: Boolean? = null;
    @get:JsonIgnore
    public var ignoreDataLock:Boolean get() = _ignoreDataLock ?: false;
    set(value) {_ignoreDataLock = value.takeIf{it };}
}
