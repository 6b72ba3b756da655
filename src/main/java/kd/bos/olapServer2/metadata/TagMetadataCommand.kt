/*
 * Applies a tag create or drop command to one dimension of the cube held by the workspace. execute
 * checks the command type and cube name, finds the dimension named by the command and hands it to
 * addTag or removeTag, which walk the command's items. Both resolve each item's tag through
 * convertTo and its member names to indexes through getMemberIds before changing the dimension's
 * tags.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.MetadataItem
import kd.bos.olapServer2.dataSources.MetadataItem.Companion.forEachItems
import kd.bos.olapServer2.dataSources.TagMetadataItem
import kd.bos.olapServer2.metadata.extend.Tag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class TagMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, private val cubeWorkspace: CubeWorkspace) {

    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.Tag)
        // Only the first part returned by the owner-name validation is used as the cube name, and
        // it must match the workspace's cube ignoring case, so "Sales" matches "SALES".
        val cubeName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.Tag)[0]
        require(this.cubeWorkspace.metadata.name.equals(cubeName, true))

        val dim = this.cubeWorkspace.metadata.dimensions[metadataCmdInfo.name]
        when (metadataCmdInfo.action) {
            CommandTypes.create -> addTag(dim)
            CommandTypes.drop -> removeTag(dim)
            else -> throw Res.getRuntimeException(Res.commonException_7, metadataCmdInfo.action)
        }

        // Tag commands produce no result set, so null comes back after either action.
        return null
    }

    private fun addTag(dimension: Dimension) {
        metadataCmdInfo.items.forEachItems<MetadataItem> { item ->
            when (item) {
                is TagMetadataItem -> {
                    val (tag, members) = convertTo(item, dimension)
                    // An item with no member list adds nothing.
                    if (members != null)
                        dimension.tags.add(tag, *members.copyOf())
                }

                else -> throw Res.getRuntimeException(Res.memberMetadataCommandException_1, item.javaClass)
            }
        }
    }

    private fun removeTag(dimension: Dimension) {
        metadataCmdInfo.items.forEachItems<MetadataItem> { item ->
            when (item) {
                is TagMetadataItem -> {
                    // The name "*" clears every tag from the listed members instead of removing
                    // one named tag.
                    if (item.name == "*") {
                        val members = getMemberIds(item.members, dimension)
                        dimension.tags.clear(members)
                    } else {
                        val (tag, members) = convertTo(item, dimension)
                        if (members != null)
                            dimension.tags.remove(tag, members)
                    }
                }

                else -> throw Res.getRuntimeException(Res.memberMetadataCommandException_1, item.javaClass)
            }
        }
    }

    private fun convertTo(item: TagMetadataItem, dimension: Dimension): Pair<Tag, IntArray?> {
        val tagName = item.name
        TagDefinitionCollection.validate(tagName)
        val tag = dimension.tagDefinitions[tagName]
        val memberIds = getMemberIds(item.members, dimension)
        return Pair(tag, memberIds)
    }

    private fun getMemberIds(memberNames: List<String>?, dimension: Dimension): IntArray? {
        if (memberNames == null) return null

        val members = dimension.members
        // Indexes follow the input order and duplicates are kept, so ["A","B","A"] gives three
        // entries with the first and last equal.
        return IntArray(memberNames.size) {
            members.nameToIndex(memberNames[it])
        }
    }
}
