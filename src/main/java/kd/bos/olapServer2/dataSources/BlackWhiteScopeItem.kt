/*
 * Describes a cube data scope as two lists of nested scope items, blacks and whites, and turns it
 * into a BlackWhiteScopeBuilder by building every child. Jackson reads and writes the lists
 * through nullable backing fields. Callers use accessors that create an empty list on first read,
 * so they can add items without a null check. createBuilder copies the name, then converts each
 * black item and each white item with the same CubeBuilder, keeping list order.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.builds.BlackWhiteScopeBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView

class BlackWhiteScopeItem : CubeDataScopeItem {
    @JsonProperty("blacks")
    private var _blackList : MutableList<CubeDataScopeItem>? = null
    @JsonProperty("whites")
    private var _whiteList: MutableList<CubeDataScopeItem>? = null

    /**
     * Reading stores the new empty list, so a later serialization writes an empty array rather
     * than null.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var blackList: MutableList<CubeDataScopeItem>
        get() {
            if(_blackList == null)
                _blackList = mutableListOf()
            return _blackList!!
        }
        set(value){_blackList=value}

    @get:JsonIgnore
    @set:JsonIgnore
    var whiteList: MutableList<CubeDataScopeItem>
        get() {
            if(_whiteList == null)
                _whiteList = mutableListOf()
            return _whiteList!!
        }
        set(value){_whiteList=value}

    /**
     * Gives an empty name.
     */
    constructor(): this("")
    constructor(name: String): super(name)

    override fun createBuilder(cubeBuilder: CubeBuilder): CubeDataScopeBuilder
    {
        val cubeDataScopeBuilder = BlackWhiteScopeBuilder()
        initBlackWhiteScopeBuilder(cubeBuilder, cubeDataScopeBuilder)
        return cubeDataScopeBuilder
    }

    private fun initBlackWhiteScopeBuilder(cubeBuilder: CubeBuilder, cubeDataScopeBuilder: BlackWhiteScopeBuilder)
    {
        val blackItems = blackList
        val whiteItems = whiteList
        cubeDataScopeBuilder.name = name
        // A child may itself be a BlackWhiteScopeItem, so building recurses through the nested
        // tree.
        blackItems.forEach { cubeDataScopeBuilder.blacks.add(it.createBuilder(cubeBuilder)) }
        whiteItems.forEach { cubeDataScopeBuilder.whites.add(it.createBuilder(cubeBuilder)) }
    }

}
