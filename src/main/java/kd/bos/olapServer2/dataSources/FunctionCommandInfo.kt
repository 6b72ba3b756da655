/*
 * A named command whose string parameters come from the JSON "parameters" field. The parameters
 * view wraps that map in a PropertyBag, creating and keeping an empty map if none was given.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.common.PropertyBag

public class FunctionCommandInfo(@JsonProperty("name")public val name:String) :CommandInfo(){

    @field:JsonProperty("parameters")
    private var  _parameters:HashMap<String,String>? = null
    @get:JsonIgnore
    public val parameters : PropertyBag by lazy {
        var dictionaty  = _parameters
        if(dictionaty == null){
            dictionaty = HashMap<String, String>()
            _parameters = dictionaty
        }
        PropertyBag(dictionaty);
    }

    @get:JsonIgnore
    public val olapLevel: Boolean get() {
        return  this._parameters?.get( "olapLevel" ) ?.toBoolean() ?:false
    }
}
