/*
 * Maps dimension and member positions between a main cube and a linked cube by matching names,
 * both ways.
 */
package kd.bos.olapServer2.metadata

// for linked cube
// will return -1 if dimension is not exists
class CubeRelation(private val mainCube: Cube, private val linkedCube: Cube) {
    /**
     * Both arrays are built once, at construction. An entry holds -1 where the other cube has no
     * dimension of that name.
     */
    private val linkedToMainDimensionMap = linkedCube.dimensions.map { mainCube.dimensions.tryGet(it.name)?.position ?: -1 }.toIntArray()
    private val mainToLinkedDimensionMap = mainCube.dimensions.map { linkedCube.dimensions.tryGet(it.name)?.position ?: -1 }.toIntArray()

    fun tryMapToMain(linkedDimensionPos: Int) = linkedToMainDimensionMap[linkedDimensionPos]
    fun tryMapToLinked(mainDimensionPos: Int) = mainToLinkedDimensionMap[mainDimensionPos]

    /**
     * Reads the linked member's name, then looks that name up in the main dimension chosen by the
     * position map, returning its position.
     */
    fun tryMapToMain(linkedDimensionPos: Int, linkedMemberPos: Int) =
        mainCube.dimensions[linkedToMainDimensionMap[linkedDimensionPos]].members[linkedCube.dimensions[linkedDimensionPos].members[linkedMemberPos].name].position

    fun tryMapToLinked(mainDimensionPos: Int, mainMemberPos: Int) =
        linkedCube.dimensions[mainToLinkedDimensionMap[mainDimensionPos]].members[mainCube.dimensions[mainDimensionPos].members[mainMemberPos].name].position
}
