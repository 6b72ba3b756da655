/*
 * Runs a metadata command against a cube workspace, choosing a handler class by the command's
 * metadata type. execute is the entry point. Cube creation goes to runCreateCube, which builds the
 * cube with a new id from assignNextId. Every other command goes through runWithoutLock, which
 * resolves the workspace, calls run and then raises metadataUpdated with the transaction version.
 * After a simple-member creation it also records that dimension's last simple-member position in
 * simpleMemberFlushIndexArray. run itself rejects cube creation, because no workspace exists
 * before that cube is created.
 */
package kd.bos.olapServer2.metadata

import java.nio.channels.ClosedChannelException

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.StringValidator
import kd.bos.olapServer2.transactions.ITransaction

class MetadataCommandExecutor private constructor(private val metaCmdInfo: MetadataCommandInfo,
                                                  private val olapWorkspace: OlapWorkspace,
                                                  private var _cubeWorkspace: CubeWorkspace?,
                                                  private val cubeName: String,
                                                  transaction: ITransaction? = null) {
    /**
     * This is -1 when no transaction is supplied.
     */
    private val version = transaction?.version ?: -1L


    /**
     * The cube name is taken from the given workspace's metadata, and no transaction is passed, so
     * version stays -1.
     */
    constructor(
            metaCmdInfo: MetadataCommandInfo,
            olapWorkspace: OlapWorkspace,
            cubeWorkspace: CubeWorkspace)
            : this(metaCmdInfo, olapWorkspace, cubeWorkspace, cubeWorkspace.metadata.name)

    /**
     * The workspace is left null here and is resolved by cubeName when run is called.
     */
    constructor(
            metaCmdInfo: MetadataCommandInfo, olapWorkspace: OlapWorkspace, cubeName: String, transaction: ITransaction? = null) :
            this(metaCmdInfo, olapWorkspace, null, cubeName, transaction)

    fun run(): CellSet? {
        // require throws IllegalArgumentException for a cube create command; those must go through
        // execute.
        require(metaCmdInfo.metadataType != MetadataTypes.Cube || metaCmdInfo.action != CommandTypes.create)

        val cubeWorkspace = (_cubeWorkspace
                ?: olapWorkspace.getCubeWorkspace(cubeName))
        // A closed workspace is reported as ClosedChannelException before any handler runs.
        if (cubeWorkspace.isClosed)
            throw ClosedChannelException()

        // Unknown, Hierarchy, Level, Enums, EnumMember and Sandbox have no branch and end in
        // NotSupportedException.
        return when (metaCmdInfo.metadataType) {
            MetadataTypes.Cube -> CubeMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()
            MetadataTypes.Dimension -> DimensionMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()
            MetadataTypes.Member -> MemberMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()
            MetadataTypes.Measure -> MeasureMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()
            MetadataTypes.Partition -> PartitionMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()
            MetadataTypes.AggFactor -> AggFactorMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()
            MetadataTypes.AggShieldRule -> AggShieldRuleMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()
            MetadataTypes.ValidDataRule -> ValidDataRuleMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()
            MetadataTypes.PiecewiseExpression -> PiecewiseExpressionMetadataCommand(metaCmdInfo, cubeWorkspace).execute()
            MetadataTypes.CubeDataScope -> CubeDataScopeMetadataCommand(metaCmdInfo, cubeWorkspace).execute()
            MetadataTypes.CubeLockRule -> CubeDataLockRuleMetadataCommand(metaCmdInfo, cubeWorkspace).execute()
            MetadataTypes.Tag -> TagMetadataCommand(metaCmdInfo, cubeWorkspace).execute()
            MetadataTypes.SimpleMember -> SimpleMemberMetadataCommand(metaCmdInfo, cubeWorkspace).execute()
            else -> throw NotSupportedException()
        }
    }

    fun execute(): CellSet? {
        return if (metaCmdInfo.metadataType != MetadataTypes.Cube || metaCmdInfo.action != CommandTypes.create) {
            runWithoutLock()
        } else runCreateCube()
    }

    private fun runWithoutLock(): CellSet? {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        // Storing the workspace makes run use this instance. The update event below fires only if
        // run returns without throwing.
        _cubeWorkspace = cubeWorkspace
        val result = run()
        val args = MetadataUpdatedEventArgs(version, metaCmdInfo)
        cubeWorkspace.metadataUpdated(cubeWorkspace.plugins.context, args)
        if(metaCmdInfo.metadataType == MetadataTypes.SimpleMember
                && metaCmdInfo.action == CommandTypes.create) {
            flushSimpleMemberIndex()
        }
        return result
    }

    private fun flushSimpleMemberIndex(){
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        // Element 1 of the validated owner name is used as the dimension key.
        val dimensionName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metaCmdInfo.ownerUniqueName, MetadataTypes.SimpleMember)[1]
        val dim = cubeWorkspace.metadata.dimensions[dimensionName]
        // For example, if simpleMemberNextUnusedPosition is 5, this gives
        // START_SIMPLE_MEMBER_POSITION + 4, the absolute position of the last assigned simple
        // member.
        val lastMemberIndex = MemberCollection.START_SIMPLE_MEMBER_POSITION + dim.members.simpleMemberNextUnusedPosition - 1
        val arr = cubeWorkspace.metadata.simpleMemberFlushIndexArray
        // The array is indexed by the dimension's position within the cube.
        arr[dim.position] = lastMemberIndex
    }

    private fun runCreateCube(): CellSet? {
        // The cube named in the command must match the executor's cubeName, or the command fails
        // before anything is created.
        if (cubeName != metaCmdInfo.name) {
            throw IllegalArgumentException("cubeName in initialcatalog is different from cubeName in commandInfo")
        }
        val result = CubeCreateMetadataCommand(metaCmdInfo, olapWorkspace, olapWorkspace.assignNextId()).execute()
        // The workspace is looked up only after creation, because the cube does not exist before
        // then.
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        val args = MetadataUpdatedEventArgs(version, metaCmdInfo)
        cubeWorkspace.metadataUpdated(cubeWorkspace.plugins.context, args)
        return result
    }
}
