/*
 * Restores one cube from a backup stream into a new directory named after the cube under the root
 * path. recovery holds the cube lock, removes any existing directory and then runs innerRecovery.
 * innerRecovery reads the stream strictly in order: the fixed-length header that selects the
 * format version, then an optional transaction id, then the version-specific body. It then renames
 * the cube if needed, registers it in the OLAP metadata under the given id and sets the cube's
 * transaction version. The RecoveryContext is shared by every recovery item and is closed by both
 * cleanup blocks.
 */
package kd.bos.olapServer2.backup

import java.io.DataInputStream

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.readByteArray
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.CubeFactoryCreator
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class CubeRecovery(private val olapWorkspace: OlapWorkspace, private val cubeName: String, private val rootPath: String, private val inputStream: DataInputStream,private val cubeId:Int) {
    private val cubePath:String
    /**
     * Overwritten by validateHeader before any read depends on it, so the default of 1 is never
     * used to choose a format.
     */
    private var fileVersion:Int = 1
    private val context: RecoveryContext
    /**
     * Stays -1 until innerRecovery runs; versions 1 and 2 store no transaction id, so it becomes 0
     * for them.
     */
    private var _transactionId:Long=-1

    init {
        try {
            StringValidator.validate(cubeName)
            this.cubePath = Paths.get(rootPath, cubeName).toString()
            this.context=RecoveryContext(this.cubePath, this.cubeName)
        } catch (ex: Throwable) {
            // Prefixes the cube name so the failing cube can be identified from the message; the
            // original exception is kept as the cause.
            throw RuntimeException("${cubeName},${ex.message}", ex)
        }
    }


    fun recovery() {
        try {
            // The lock covers both the directory deletion and the whole restore, and `use`
            // releases it even when the restore throws.
            val lock=olapWorkspace.lockManager.lock(cubeName)
            lock.use {
                if (FileTools.isExist(cubePath))
                {
                    FileTools.deleteDir(cubePath.fileSafeConstructor())
                }
                innerRecovery()
            }
        } catch (ex: Throwable) {
            throw RuntimeException("${cubeName},${ex.message}", ex)
        }
    }
    val transactionId:Long
        get()=this._transactionId



    private fun innerRecovery() {
        validateHeader()
        // Versions 3 to 7 carry a long right after the header. For example, a version 2 stream
        // yields 0 and reads nothing more here.
        _transactionId=when(fileVersion){
            3,4,5,6,7->inputStream.readLong()
            else->0
        }
        // The second block closes the context and deletes the partly written cube directory. The
        // third block only closes the context.
        CancellableToken.withCancellable({
            if (fileVersion<5)
            {
                // Versions 1 to 4 are read entirely by the factory from the current stream
                // position.
                CubeFactoryCreator.create().recovery(fileVersion, cubeName, rootPath, inputStream)
            }
            else if (fileVersion==7){
                FileTools.createFile(cubePath, false)
                CubeBackupV7Recovery(inputStream,cubePath,context).use {
                    it.recovery()
                }
            }
            else{
                FileTools.createFile(cubePath, false)
                // The item list has to be read before the decoder is created, because both come
                // from the same stream in that order.
                val fileList = readRecoveryList()
                val decoder = RecoveryContext.createDecoder(inputStream)
                ParallelTaskManager.begin().use {
                    val continueToken=CancellableToken.continueToken
                    for (file in fileList) {
                        // Once cancellation is signalled, the remaining items are skipped rather
                        // than the loop being broken.
                        if (continueToken.canContinue())
                            file.recovery(decoder)
                    }
                    // Waits for the tasks queued by the items before the task manager scope
                    // closes.
                    context.waitTasks()
                }
            }
            renameCube()
        },
            {
                context.close()
                if (FileTools.isExist(cubePath))
                {
                    FileTools.deleteDir(cubePath.fileSafeConstructor())
                }
            },
            {
                context.close() }
            )
        updateOlapMetadata()
        olapWorkspace.getCubeWorkspace(cubeName).transactionManager.updateVersion(_transactionId)
    }

    private fun validateHeader() {
        // A read shorter than the fixed header length fails with the same error as an unknown
        // header.
        val headerByte = ByteArray(23)
        val len = inputStream.readByteArray(headerByte)
        if (len != 23) {
            throw Res.getRuntimeException(Res.cubeRecoveryException_2)
        }
        val currentFileHeader = String(headerByte)
        fileVersion=when (currentFileHeader) {
            BackupConstant.backupFileHeader_v1->1
            BackupConstant.backupFileHeader_v2->2
            BackupConstant.backupFileHeader_v3->3
            BackupConstant.backupFileHeader_v4->4
            BackupConstant.backupFileHeader_v5->5
            BackupConstant.backupFileHeader_v6->6
            BackupConstant.backupFileHeader_v7->7
            else->{
                // A header with the known prefix but no matching version gets its own error, which
                // keeps it apart from a stream that is not a backup at all.
                if (currentFileHeader.startsWith(BackupConstant.backupFileHeader)) {
                    throw Res.getRuntimeException(Res.cubeRecoveryException_8)
                }
                throw Res.getRuntimeException(Res.cubeRecoveryException_2)
            }
        }
    }


    /**
     * Reads a count, then one type byte per item. Key files are grouped into one KeysRecoveryV5
     * per partition name, and each group is added to the list where it first appears. For example,
     * partitions "", "p1", "", "p1" give two readers, each holding two files.
     */
    private fun readRecoveryList(): ArrayList<IRecoveryItem> {
        val fileCount: Int = inputStream.readInt()
        val fileList = ArrayList<IRecoveryItem>()
        val keysRecoveryMap=HashMap<String,KeysRecoveryV5>()
        var keyReader5:KeysRecoveryV5?=null
        for (index in 0 until fileCount) {
            // read() returns -1 at the end of the stream, which falls through to the unknown-type
            // error.
            val ordinal: Int=inputStream.read()
            // item type: 1 is a dimension key file, 0, 2 and 3 are plain files
            when (ordinal) {
                0,
                2,
                3 -> fileList.add(FileRecovery(inputStream, cubePath, fileVersion))
                1 -> {
                    // Key file items are only accepted in version 5 and 6 streams; any other
                    // version throws IllegalArgumentException.
                    require(fileVersion == 5 || fileVersion == 6)
                    val keyFile = KeyFileRecovery(inputStream, fileVersion)
                    val partitionName = keyFile.partitionName
                    if (partitionName.isEmpty()) {
                        val reader=keyReader5?:KeysRecoveryV5(partitionName,context).also {
                            keyReader5=it
                            fileList.add(it)
                        }
                        reader.addDimensionFile(keyFile)
                        continue
                    }
                    keysRecoveryMap.getOrPut(partitionName) {
                        KeysRecoveryV5(partitionName, context).also { fileList.add(it) }
                    }.addDimensionFile(keyFile)
                }
                else->{

                    throw Res.getRuntimeException(Res.cubeRecoveryException_3, ordinal)
                }
            }
        }
        return fileList
    }

    private fun updateOlapMetadata() {
        val propertyMap=HashMap<String,String>()
        // The properties come from the restored cube's own metadata and become the new CubeEntry's
        // property map.
        for (pair in this.context.cubeWorkspace.metadata.properties) {
            propertyMap[pair.name]=pair.value
        }
        olapWorkspace.lockManager.enterWrite{
        val builder = OlapMetadataBuilder.readFrom(rootPath)
        // The id must be positive and not already used by another cube, so cubeId 0 or a duplicate
        // id fails before anything is saved.
        builder.maxId = cubeId
        require(cubeId > 0 && builder.cubes.firstOrNull { it.id == cubeId } == null)
            { "recovery ${cubeName} error,cubeId[${cubeId}] is exist" }
        val cubeEntry=CubeEntry(cubeId,cubeName,propertyMap)
        builder.cubes.add(cubeEntry)
        builder.save()
        }
        // The workspace is notified only after the builder has been saved under the write lock.
        olapWorkspace.updateMetadata(CommandTypes.create, cubeName)
    }
    private fun renameCube(){
        // A rename is written only when the requested name differs from the name stored in the
        // restored metadata.
        if (cubeName.isNotEmpty() && cubeName!=this.context.cubeWorkspace.metadata.name) {
            this.context.cubeWorkspace.metadataStorage.createWriterContext().use { writerContext->
                val cubeBuilder=writerContext.cubeBuilder
                cubeBuilder.name=cubeName
                writerContext.save()
            }
        }
    }
}
