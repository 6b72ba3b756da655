/*
 * Array-backed valid set collection whose parent name is reported as Cube[parentName].
 */
package kd.bos.olapServer2.metadata

class XValidSetCollection(
  elements: Array<XValidSet>,
  private val parentName: String
):ArrayMetadataCollection<XValidSet>(elements) {
  override fun getParentName(): String = "Cube[$parentName]"
}
