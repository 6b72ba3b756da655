/*
 * Applies one measure metadata command (create, alter or drop) to a single cube. execute checks
 * that the command targets measures, resolves the cube name and dispatches on the action. Create
 * and drop each open a writer context on the cube's metadata storage, edit its cube builder, save,
 * and then call onMetadataUpdated on the cube workspace. Alter hands its edits to an
 * AlterMeasureEvent, and saving happens only in that event's after hook. Drop also deletes the
 * measure's data directories and bumps each partition's data version.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.MeasureBuilder
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class MeasureMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo,
                             private val olapWorkspace: OlapWorkspace,
                             private val cubeWorkspace: CubeWorkspace) {

    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.Measure)
        // validateOwnerUniqueName returns an array, and its first element is used as the cube name
        // for every action.
        val cubeName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.Measure)[0]
        when (metadataCmdInfo.action) {
            CommandTypes.create -> {
                createMeasure(cubeName)
            }
            CommandTypes.alter -> {
                alterMeasure(cubeName)
            }
            CommandTypes.drop -> {
                dropMeasure(cubeName)
            }
            else -> throw Res.getRuntimeException(Res.commonException_7, metadataCmdInfo.action)
        }
        // Every branch either finishes or throws, so the command never yields a cell set.
        return null
    }

    private fun alterMeasure(uniqueName: String) {
        val attrs = cubeWorkspace.metadata.measures
        val measureName = metadataCmdInfo.name
        // A command whose only property is dataType set to "object" targets every measure in the
        // cube instead of the named one. The array is read from the committed metadata, not from
        // the builder.
        val measureObj = if (metadataCmdInfo.properties.size == 1 && metadataCmdInfo.properties["dataType"] == "object") {
            Array(attrs.count) {
                attrs[it]
            }
        } else {
            arrayOf(attrs[measureName])
        }
        if (metadataCmdInfo.items.isNotEmpty()) {
            throw NotSupportedException("$uniqueName not support Items property.")
        }

        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            // Each committed measure is paired by name with its builder counterpart, so the event
            // sees both the current state and the editable state.
            val alterMeasures = measureObj.map { Pair(it, cubeBuilder.measures.get(it.name)) }.toTypedArray()
            val buildEvent = AlterMeasureEvent(olapWorkspace, cubeWorkspace, alterMeasures, metadataCmdInfo.properties, false)
            // The hook is registered before invokeEvent. Saving and the update notification happen
            // only while the event's autoSave flag is true.
            buildEvent.after {
                if (buildEvent.autoSave) {
                    writerContext.save()
                    cubeWorkspace.onMetadataUpdated()
                }
            }
            cubeWorkspace.metadataStorage.invokeEvent(buildEvent)
        }
    }

    private fun createMeasure(cubeName: String) {
        val measureName = metadataCmdInfo.name
        StringValidator.validate(measureName)
        // Both counts come from committed metadata before the writer context opens. Plain measures
        // are limited by the stored count. Difference measures are limited by the number of
        // measures outside storedMeasures. For example, 1000 stored measures and 3 others blocks a
        // new plain measure but still allows a difference measure.
        val measureSize = cubeWorkspace.metadata.measures.storedMeasures.size
        val realMeasureSize = cubeWorkspace.metadata.measures.count()
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            val dataFormat = metadataCmdInfo.dataFormat
            val maxMeasureNum = 1000
            if (dataFormat != OlapDataFormats.MeasureFormat_Dif.type && measureSize >= maxMeasureNum) {
                throw Res.getRuntimeException(Res.measureMetadataCommandException_14, cubeName, maxMeasureNum)
            } else if (dataFormat == OlapDataFormats.MeasureFormat_Dif.type && realMeasureSize - measureSize >= maxMeasureNum) {
                throw Res.getRuntimeException(Res.measureMetadataCommandException_15, cubeName, maxMeasureNum)
            }
            if (dataFormat.isNotEmpty()) {
                // A non-empty format must be known. An empty one falls back to the data type's
                // default format when the measure is built.
                OlapDataFormats.tryGet(dataFormat) ?: throw Res.getRuntimeException(Res.measureMetadataCommandException_6, cubeName, measureName)
            }
            val dataType = metadataCmdInfo.dataType
            // A format carries its own data type, and it must equal the requested one.
            if (dataFormat.isNotEmpty() && OlapDataFormats[dataFormat].dataType != dataType) {
                throw Res.getRuntimeException(Res.measureMetadataCommandException_13, cubeName, measureName, dataType.name, dataFormat)
            }
            // a difference measure refers to two existing measures of the same data type
            val differenceMeasure: Pair<MeasureBuilder, MeasureBuilder>?
            if (dataFormat == OlapDataFormats.MeasureFormat_Dif.type) {
                if (metadataCmdInfo.leftMeasure.isEmpty() || metadataCmdInfo.rightMeasure.isEmpty()) {
                    throw Res.getRuntimeException(Res.measureMetadataCommandException_7, cubeName, measureName)
                }
                if (metadataCmdInfo.leftMeasure == metadataCmdInfo.rightMeasure) {
                    throw Res.getRuntimeException(Res.measureMetadataCommandException_10, cubeName, measureName, metadataCmdInfo.leftMeasure)
                }
                val leftMeasure = cubeBuilder.measures[metadataCmdInfo.leftMeasure]
                val rightMeasure = cubeBuilder.measures[metadataCmdInfo.rightMeasure]
                if (dataType != leftMeasure.dataType) {
                    throw Res.getRuntimeException(Res.measureMetadataCommandException_8, cubeName, measureName, leftMeasure.name)
                }
                if (dataType != rightMeasure.dataType) {
                    throw Res.getRuntimeException(Res.measureMetadataCommandException_8, cubeName, measureName, rightMeasure.name)
                }
                // Both operands must use formats whose isSupportUndefined flag is set.
                if (!OlapDataFormats[leftMeasure.dataFormat].isSupportUndefined) {
                    throw Res.getRuntimeException(Res.measureMetadataCommandException_11, cubeName, measureName, leftMeasure.name, leftMeasure.dataFormat)
                }
                if (!OlapDataFormats[rightMeasure.dataFormat].isSupportUndefined) {
                    throw Res.getRuntimeException(Res.measureMetadataCommandException_11, cubeName, measureName, rightMeasure.name, rightMeasure.dataFormat)
                }
                differenceMeasure = Pair(leftMeasure, rightMeasure)
            } else {
                differenceMeasure = null
            }

            // Measure names may not collide with dimension names in the same cube.
            if (cubeBuilder.dimensions.contains(measureName)) {
                throw Res.getRuntimeException(Res.dimensionMetadataCommandException_1, measureName, cubeName)
            }
            if (cubeBuilder.measures.contains(measureName)) {
                throw Res.getRuntimeException(Res.measureMetadataCommandException_1, measureName, cubeName)
            }

            with(cubeBuilder.measures.add(measureName)) {
                this.dataType = dataType
                this.allowNull = metadataCmdInfo.allowNull
                if (!metadataCmdInfo.readonlyExpression.isBlank()) {
                    this.readonlyExpression = metadataCmdInfo.readonlyExpression
                }
                this.dataFormat = if (dataFormat.isEmpty()) dataType.defaultOlapFormat else dataFormat
                // Measures that are not difference measures store null_ID for both operand
                // references.
                this.leftMeasure = differenceMeasure?.first?.globalID ?: ComponentMetadata.null_ID
                this.rightMeasure = differenceMeasure?.second?.globalID ?: ComponentMetadata.null_ID
            }
            writerContext.save()
        }
        // This notification runs only after the use block has closed the writer context.
        cubeWorkspace.onMetadataUpdated()
    }

    private fun dropMeasure(cubeName: String) {
        val measure = cubeWorkspace.metadata.measures[metadataCmdInfo.name]
        val measureName = measure.name
        // The test compares operand references by identity with the measure being dropped. For
        // example, if C is the difference of A and B, dropping A fails and lists C.
        val refMeasures = cubeWorkspace.metadata.measures.filter { it.leftMeasure === measure || it.rightMeasure === measure }.map { it.name }
        if (refMeasures.isNotEmpty()) {
            throw Res.getRuntimeException(Res.measureMetadataCommandException_9, cubeName, measureName, refMeasures.joinToString(","))
        }
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            writerContext.cubeBuilder.measures.remove(measureName)
            writerContext.save()
        }
        // Metadata is saved and published before any files are removed. If a directory deletion
        // throws, the measure is already gone from metadata.
        cubeWorkspace.onMetadataUpdated()

        val cube = cubeWorkspace.metadata
        // The layout is rootPath/cube/partitionKey/globalID for partitioned cubes and
        // rootPath/cube/globalID otherwise. The globalID comes from the measure object read before
        // it was removed.
        if (cube.enabledPartition) {
            cube.partitionItems.forEach {
                FileTools.deleteDir(fileSafeConstructor(Paths.get(olapWorkspace.rootPath, cubeName, it.key, measure.globalID.toString()).toString()))
            }
        } else {
            FileTools.deleteDir(fileSafeConstructor(Paths.get(olapWorkspace.rootPath, cubeName, measure.globalID.toString()).toString()))
        }
        // Each partition workspace's resource pool gets its dataVersion incremented after the
        // directories are deleted.
        cubeWorkspace.partitionWorkspaces.forEach {
            ++it.resourcePool.dataVersion
        }
    }
}
