/*
 * Applies an alter, drop or repair command to one cube, after checking that the command names the
 * cube this workspace holds. Alter writes the command's properties into the cube's metadata store.
 * It then copies the merged property set into the shared OLAP metadata under the workspace write
 * lock and reloads both, clearing or rebuilding dynamic-calc-and-stored caches around that. Drop
 * removes the cube from the shared metadata and deletes its directory. Repair either optimizes
 * metadata storage or rebuilds the cube's data.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.common.dynamicCalcAndStored
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.server.OlapServerContext
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheCleaner
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class CubeMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace) {

    /**
     * The only return is null. It throws when the metadata type is not Cube, when the command's
     * name differs from the workspace cube's name, or when the action is not alter, drop or
     * repair.
     */
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube)
        StringValidator.validate(metadataCmdInfo.name)
        val cubeName = cubeWorkspace.metadata.name
        if (cubeName != metadataCmdInfo.name) {
            throw IllegalArgumentException("cubeName in initialcatalog is different from cubeName in commandInfo")
        }

        when (metadataCmdInfo.action) {
            CommandTypes.alter -> alterCube(cubeName)
            CommandTypes.drop -> dropCube(cubeName)
            CommandTypes.repair -> repairCube(cubeName)
            else -> throw Res.getRuntimeException(Res.commonException_7, metadataCmdInfo.action)
        }

        return null
    }

    private fun alterCube(cubeName: String) {
        // The old flag is true only when the global dynamicCalcAndStored switch is on and the
        // stored enabledDS property parses as true; an absent property counts as false.
        val oldEnabledDS = dynamicCalcAndStored and parseEnabledDS(cubeWorkspace.metadata.properties[ENABLED_DS_KEY])
        val enableDSAction  = getEnableDSAction(metadataCmdInfo.properties, oldEnabledDS)

        // Cleaning runs before any property is written, while the old metadata is still loaded.
        if (enableDSAction == EnableDSAction.CleanAll) {
            val dsCacheCleaner = DSCacheCleaner(cubeWorkspace)
            dsCacheCleaner.cleanAll()
        }

        val propertyMap = HashMap<String, String>()
        // use closes the writer context even if save throws. propertyMap is filled from the
        // builder after saving, so it holds every cube property, not only the keys in the command.
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
            val properties = ctx.cubeBuilder.properties
            metadataCmdInfo.properties.forEach { (key, value) ->
                properties[key] = value
            }

            ctx.save()

            properties.forEach {
                propertyMap[it.name] = it.value
            }
        }

        // The shared metadata is changed under the OLAP write lock. The cube and OLAP metadata are
        // then reloaded, and any rebuild runs last, after both reloads.
        olapWorkspace.lockManager.enterWrite {
            val builder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            builder.updateProperties(cubeName, propertyMap)
            builder.save()
        }

        cubeWorkspace.onMetadataUpdated()

        olapWorkspace.reloadOlapMetadata()

        if (enableDSAction == EnableDSAction.TryAllRebuild) {
            tryAllRebuild(olapWorkspace.pluginContext, cubeWorkspace.pluginContext)
        }
    }

    /**
     * Returns a non-None action only when the server context asks for cache rebuilds. Example:
     * stored "true" and new "false" gives CleanAll; stored absent and new "true" with
     * dynamicCalcAndStored on gives TryAllRebuild; an unchanged flag gives None.
     */
    private fun getEnableDSAction(propertyBag: PropertyBag, oldEnabledDS: Boolean): EnableDSAction {
        var enableDSAction = EnableDSAction.None

        val requireCacheRebuild = OlapContext.tryGetContext(OlapServerContext::class.java)?.requireCacheRebuild ?: false
        if (requireCacheRebuild) {
            val newEnableDs = dynamicCalcAndStored and parseEnabledDS(propertyBag.get(ENABLED_DS_KEY))
            if (oldEnabledDS) {
                if (!newEnableDs) {
                    enableDSAction = EnableDSAction.CleanAll
                }
            } else if (newEnableDs) {
                enableDSAction = EnableDSAction.TryAllRebuild
            }
        }

        return enableDSAction
    }

    private enum class EnableDSAction {
        None,
        CleanAll,
        TryAllRebuild,
    }

    /**
     * All caches are cleared first. A rebuild follows only when the cube has rows and its derived
     * metadata reports DS members.
     */
    private fun tryAllRebuild(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext) {
        val cleaner = DSCacheCleaner(cubeWorkspace)
        cleaner.cleanAll()

        if (cubeWorkspace.rowCount > 0) {
            val dsCacheDerivation = cubeContext.cubeWorkspace.metadata.dsCacheDerivation
            if (dsCacheDerivation.hasDS) {
                val rebuilder = DSCacheRebuilder(olapContext, cubeContext, cubeContext.cubeWorkspace.metadata.basePartitionItems, dsCacheDerivation.unit)
                rebuilder.rebuild()
            }
        }
    }

    /**
     * Null or empty gives false; otherwise Kotlin's toBoolean is true only for "true", ignoring
     * case.
     */
    private fun parseEnabledDS(value: String?): Boolean {
        if (value.isNullOrEmpty()) {
            return false
        }
        return value.toBoolean()
    }

    private fun dropCube(cubeName: String) {
        val realCubeName = cubeWorkspace.metadata.name
        require(cubeName.equals(realCubeName, true))

        // A non-empty cube is refused only when the command asks for this check.
        if (metadataCmdInfo.preventDropCubeWhenRowExists && cubeWorkspace.rowCount > 0) {
            throw Res.getRuntimeException(Res.cubeMetadataCommandException_1, realCubeName)
        }

        // The drop waits for the cube's readers (e.g. an open sandbox, which can still be dropped
        // meanwhile) before it takes the lock that the create and drop of every cube share.
        cubeWorkspace.metadataLock.writeLock.close()
        olapWorkspace.lockManager.enterWrite {
            val builder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            builder.remove(realCubeName)
            builder.save()
            olapWorkspace.updateMetadata(CommandTypes.drop, realCubeName)
        }

        // The directory is deleted after the locked block has exited, so the deletion runs outside
        // the OLAP write lock.
        FileTools.deleteDir(Paths.get(olapWorkspace.rootPath, realCubeName).toString().fileSafeConstructor())
    }

    private fun repairCube(cubeName: String) {
        // Optimization returns early and skips any data rebuild, even on a cube with rows.
        if (metadataCmdInfo.properties[OPTIMIZE_CUBE_METADATA] == "true") {
            cubeWorkspace.metadataStorage.optimize()
            cubeWorkspace.onMetadataUpdated()
            return
        }

        // An empty cube has no data to rebuild, so repair ends here.
        if (cubeWorkspace.rowCount == 0L) {
            return
        }

        val realCubeName = cubeWorkspace.metadata.name
        require(cubeName.equals(realCubeName, true))

        // ClearAll set to "true" deletes all data. Otherwise the dynamic-data rebuilder receives
        // the command's properties. use closes either rebuilder.
        if (metadataCmdInfo.properties["ClearAll"] == "true") {
            DeleteAllDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace).use { reBuilder ->
                reBuilder.rebuild()
            }
        } else {
            DeleteDynamicDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, metadataCmdInfo.properties).use { reBuilder ->
                reBuilder.rebuild()
            }
        }
    }

    companion object {
        const val OPTIMIZE_CUBE_METADATA = "OptimizeCubeMetadata"
        const val ENABLED_DS_KEY = "enabledDS"
    }
}
