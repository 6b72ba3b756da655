/*
 * Describes a callable function for JSON exchange: name, description, whether it applies at the
 * OLAP or the cube level, its parameter list and its result list. Parameter and result types use
 * the string constants in the companion object. addParameter and addResult return the same
 * instance so a description can be built in one chained expression.
 */
package kd.bos.olapServer2.function

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter

class FunctionInfo {
    constructor(name: String, description: String,
                supportOlapLevel: Boolean = false,
                supportCubeLevel: Boolean = true,
                parameters: ArrayList<ParameterItem> = ArrayList()
            ,result: ArrayList<ResultItem>? = null
    ) {
        this.name = name
        this.description = description
        this.supportOlapLevel = supportOlapLevel
        this.supportCubeLevel = supportCubeLevel
        this.parameters = parameters
        this._result = result
    }

    companion object {
        const val TypeString = "string"
        const val TypeBool = "bool"
        const val TypeInt = "int"
        const val TypeLong = "long"
        const val TypeJson = "json"
    }
    /**
     * No-argument constructor for Jackson, giving an empty name and description, no OLAP level,
     * cube level, an empty parameter list and no result list.
     */
    @JsonCreator constructor() : this("", "")
    var name: String
    var description: String
    var supportOlapLevel: Boolean
    var supportCubeLevel: Boolean
    val parameters: ArrayList<ParameterItem>

    fun addParameter(parameter: ParameterItem): FunctionInfo {
        parameters.add(parameter)
        return this
    }

    /**
     * Serialized as "result". It stays null until getResult or addResult is called, or until the
     * JSON or the constructor supplies it.
     */
    @JsonProperty("result")
    private var _result: ArrayList<ResultItem>? = null

    /**
     * Hidden from JSON so the getter does not compete with _result. On a null list it stores and
     * returns a new empty one, so callers never receive null.
     */
    @JsonIgnore
    fun getResult(): ArrayList<ResultItem> {
        val r = _result
        if (r == null) {
            val newR = ArrayList<ResultItem>()
            _result = newR
            return newR
        } else {
            return r
        }
    }

    fun addResult(resultItem: ResultItem): FunctionInfo {
        getResult().add(resultItem)
        return this
    }


    class ParameterItem {
        /**
         * Gives an empty name and description, the string type, not required and not a list.
         */
        constructor() : this("", "")

        /**
         * Defaults the type to string, with require and list both false.
         */
        constructor(
            name: String, description: String, type: String = TypeString
        ) : this(name, description, type, false, false)

        constructor(
            name: String, description: String, type: String, require: Boolean, _isList: Boolean,
        ) {
            this.name = name
            this.description = description
            this.type = type
            this.require = require
            this._isList = _isList
        }


        var name: String
        var description: String
        var type: String
        var require: Boolean

        /**
         * The field is ignored, and the flag is read and written under the JSON name "isList"
         * through the getter and setter below.
         */
        @JsonIgnore
        private var _isList: Boolean

        @get:JsonGetter("isList") val isList
            get() = _isList

        @JsonSetter("isList") fun setList(value: Boolean) {
            _isList = value
        }


    }

    class ResultItem {
        constructor() : this("", null, "")

        constructor(
            name: String, description: String?, type: String
        ) {
            this.name = name
            this.description = description
            this.type = type
        }

        var name: String
        var description: String?
        var type: String
    }
}
