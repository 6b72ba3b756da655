/*
 * Creates a new cube from a create-metadata command by validating the command, writing the cube's
 * own metadata database under the workspace root, and then registering the cube's id, name and
 * properties in the workspace-level metadata. Everything up to registration runs under a lock on
 * the cube name, and each read or update of the workspace metadata runs inside a write section.
 * The cube id must be positive and unused, and this is checked both before the cube files are
 * written and again before registering. Last, the cube workspace's transaction version is set to
 * 1.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.metadata.builds.PropertyValueBuilderCollection
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.StringValidator

internal class CubeCreateMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeId: Int) {

    /**
     * Always returns null; a wrong metadata type or action fails the require checks with
     * IllegalArgumentException.
     */
    fun execute(): CellSet? {
        // 参数检查
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube)
        require(metadataCmdInfo.action == CommandTypes.create)
        StringValidator.validate(metadataCmdInfo.name)
        // 流程
        val cubeName = metadataCmdInfo.name
        createCube(cubeName)

        return null
    }

    private fun createCube(cubeName: String) {
        olapWorkspace.lockManager.lock(cubeName).use { _ ->
            val rootPath = olapWorkspace.rootPath
            val path = Paths.get(rootPath, cubeName).toString()

            val propertyMap: HashMap<String, String> = HashMap()

            olapWorkspace.lockManager.enterWrite {
                val existing = OlapMetadataBuilder.readFrom(rootPath)
                // Checking first means a taken or non-positive id fails before the cube's metadata
                // database is opened at its path.
                require(cubeId > 0 && existing.cubes.none { it.id == cubeId }) { "create $cubeName error,cubeId[$cubeId] is exist" }
            }

            IMetadataDatabase.readFrom(path).use { db ->
                db.createWriterContext().use { ctx ->
                    val cube: CubeBuilder = ctx.cubeBuilder
                    cube.name = cubeName
                    val properties: PropertyValueBuilderCollection = cube.properties
                    for ((key, value) in metadataCmdInfo.properties) {
                        properties[key] = value
                    }
                    ctx.save()

                    // The map is filled from the builder after saving, so the workspace entry
                    // records the properties the builder holds.
                    for (item in properties) {
                        propertyMap[item.name] = item.value
                    }
                }
            }

            // 更新元信息
            olapWorkspace.lockManager.enterWrite {
                val olapMetadataBuilder = OlapMetadataBuilder.readFrom(rootPath)
                // maxId is set to this cubeId; it is only persisted if the check below passes and
                // save runs.
                olapMetadataBuilder.maxId = cubeId

                // cubeId must be positive and not used by any existing entry. The same check also
                // runs before the cube's metadata files are written.
                val notExist = cubeId > 0 && olapMetadataBuilder.cubes.none{ it.id == cubeId }
                require(notExist) { "create $cubeName error,cubeId[$cubeId] is exist" }

                olapMetadataBuilder.cubes.add(CubeEntry(cubeId, cubeName, propertyMap))
                olapMetadataBuilder.save()
                olapWorkspace.updateMetadata(CommandTypes.create, cubeName)
            }
        }

        // Runs after the cube-name lock is released, once the cube is listed in the workspace
        // metadata.
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        cubeWorkspace.transactionManager.updateVersion(1L)
    }
}
