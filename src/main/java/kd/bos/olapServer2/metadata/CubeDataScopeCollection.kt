/*
 * Array-backed collection of a cube's data scopes whose parent name reads as "Cube[sales]" for
 * parent "sales".
 */
package kd.bos.olapServer2.metadata

class CubeDataScopeCollection(elements: Array<CubeDataScope>, private val parentName: String) : ArrayMetadataCollection<CubeDataScope>(elements) {

    override fun getParentName(): String {
        return "Cube[${this.parentName}]"
    }
}
