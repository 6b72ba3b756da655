/*
 * Builds a black/white cube data scope from an XObject-backed definition that holds two lists of
 * child scope builders, blacks and whites. Each child is built against the dimensions, and the
 * results are combined into a BlackWhiteScope with the object's id and name. A builder is either
 * created empty for JSON or copied from an existing BlackWhiteScope. Discrete point children can
 * be looked up by list and name, and their points replaced in place.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.BlackWhiteScope
import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class BlackWhiteScopeBuilder(x: XObject) : CubeDataScopeBuilder(x) {

    companion object {
        const val BLACKS_NAME = "blacks"
        const val WHITES_NAME = "whites"
        val BLACKS_FIELD: XField = XSystemFieldContainer.registerXObjectListField(BLACKS_NAME, 1401)
        val WHITE_FIELD: XField = XSystemFieldContainer.registerXObjectListField(WHITES_NAME, 1402)
    }

    /**
     * Lazy, so the list is read from x only on first access; the cast throws if the field holds no
     * XObjectList.
     */
    val blacks: CubeDataScopeBuilderCollection by lazy { CubeDataScopeBuilderCollection(x.getValue(BLACKS_FIELD) as XObjectList) }
    val whites: CubeDataScopeBuilderCollection by lazy { CubeDataScopeBuilderCollection(x.getValue(WHITE_FIELD) as XObjectList) }

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(source: BlackWhiteScope) : this(XObject()) {
        // The fields are filled inside XObject.loading, using the source's id.
        XObject.loading(x, source.xId) {
            select(this)
            name = source.name
            blacks.from(source.blacks)
            whites.from(source.whites)
        }
    }

    override fun build(dimensions: DimensionCollection): CubeDataScope {
        // Children are built in list order, and an exception from any child aborts the whole
        // build.
        val blackList = blacks.map { it.build(dimensions) }.toTypedArray()
        val whiteList = whites.map { it.build(dimensions) }.toTypedArray()
        return BlackWhiteScope(x.id, name, blackList, whiteList)
    }

    /**
     * Any value other than "blacks" selects the whites list. Only the first matching discrete
     * point child changes, and first throws NoSuchElementException when none matches.
     */
    fun replaceDiscretePointScope(newPoint: ByteArray, blacksOrWhites: String, discretePointScopeName: String) {
        if (blacksOrWhites == BLACKS_NAME) {
            this.blacks.first { it.name == discretePointScopeName && it is DiscretePointScopeBuilder }.let { builder ->
                (builder as DiscretePointScopeBuilder).points = newPoint
            }
        } else {
            this.whites.first { it.name == discretePointScopeName && it is DiscretePointScopeBuilder }.let { builder ->
                (builder as DiscretePointScopeBuilder).points = newPoint
            }
        }
    }

    /**
     * Uses the same lookup rules as replaceDiscretePointScope, but returns the builder itself.
     */
    fun getDiscretePointChildNode(blacksOrWhites: String, discretePointScopeName: String): DiscretePointScopeBuilder = run {
        if (blacksOrWhites == BLACKS_NAME) {
            this.blacks.first { it.name == discretePointScopeName && it is DiscretePointScopeBuilder } as DiscretePointScopeBuilder
        } else {
            this.whites.first { it.name == discretePointScopeName && it is DiscretePointScopeBuilder } as DiscretePointScopeBuilder
        }
    }
}
