/*
 * Builds a cube's data lock scopes from a list of data scope builders kept in an XObject under a
 * registered list field. The copy constructor fills that list from an existing
 * BitMapCubeDataLockScopes while loading under the source's xId. build returns the shared empty
 * scopes for an empty list, otherwise a bitmap scopes object with the same id.
 */
package kd.bos.olapServer2.metadata

import com.fasterxml.jackson.annotation.JsonCreator
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilderCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class BitMapCubeDataLockScopesBuilder : CubeDataLockScopesBuilder{

    companion object {

        val DATASCOPES_FIELD: XField = XSystemFieldContainer.registerXObjectListField("dataScopes", 1651)
    }

    /**
     * Created on first use, so in the copy constructor it is first read inside the loading block.
     */
    val dataScopes by lazy {
        CubeDataScopeBuilderCollection(x.getValue(DATASCOPES_FIELD)as XObjectList)
    }

    @JsonCreator
    constructor() :this(XObject())
    {
        select(this)
    }

    internal constructor(x: XObject) :super(x)

    constructor(source: BitMapCubeDataLockScopes) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            dataScopes.from(source.cubeDataScopes)
        }

    }

    override fun build(cubeName: String, dimCol: DimensionCollection): ICubeDataLockScopes {
        // An empty list returns EmptyCubeDataLockScopes rather than a bitmap object with no
        // scopes.
        if(dataScopes.size==0)
        {
            return EmptyCubeDataLockScopes
        }
        else{
            return BitMapCubeDataLockScopes(x.id,dataScopes.build(cubeName,dimCol))
        }
    }

}
