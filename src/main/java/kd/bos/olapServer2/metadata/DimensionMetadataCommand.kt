/*
 * Runs the create, alter and drop commands for cube dimensions against one cube workspace. execute
 * checks that the command targets a dimension, resolves the owning cube name and dispatches on the
 * action. Create and alter edit builders inside a writer context from the cube's metadata storage,
 * fire an event so listeners can add their changes, then save. Drop first rejects dimensions still
 * used by partitions, filters, lock scopes, aggregation shield rules or piecewise expressions,
 * then edits the builders or hands off to a rebuilder. After metadata changes, onMetadataUpdated
 * runs and any directories the event reports are deleted.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.Cube.Companion.anyCubeDataScopesOrPiecewiseExpression
import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilderCollection
import kd.bos.olapServer2.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.events.AlterDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.partitions.SimpleLevelPartitionMetadata
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class DimensionMetadataCommand(
		private val metadataCmdInfo: MetadataCommandInfo,
		private val olapWorkspace: OlapWorkspace,
		private val cubeWorkspace: CubeWorkspace) {

	fun execute(): CellSet? {
		// require throws IllegalArgumentException if the command is not a dimension command.
		require(metadataCmdInfo.metadataType === MetadataTypes.Dimension)
		val metadata: List<Any?> = cubeWorkspace.metadata.let {
			StringValidator.validateOwnerUniqueName(
					it,
					metadataCmdInfo.ownerUniqueName,
					MetadataTypes.Dimension)
		}
		// The first element of the validated owner list is taken as the cube name; create and drop
		// use it only in error messages.
		val cubeName = metadata[0] as String
		when (metadataCmdInfo.action) {
			CommandTypes.create -> createDimension(cubeName)
			CommandTypes.alter -> alterDimension()
			CommandTypes.drop -> dropDimension(cubeName)
			else -> throw Res.getRuntimeException(Res.commonException_7, metadataCmdInfo.action)
		}
		// Every action returns null, so dimension commands never yield a cell set.
		return null
	}

	private fun createDimension(cubeName: String) {
		val dimName: String = metadataCmdInfo.name
		StringValidator.validate(dimName)

		// deleteDirs is the last expression of the use block, so the writer context is closed
		// before any directory is removed.
		val deleteDirs = cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
			val cubeBuilder: CubeBuilder = writerContext.cubeBuilder
			// Name and aliases are checked against existing dimensions and measures before the
			// dimension is added, so a clash throws before any builder changes.
			val aliases: Collection<String> = buildAliasesName(cubeBuilder, dimName, metadataCmdInfo.alias)
			val dimBuilder: DimensionBuilder = cubeBuilder.dimensions.add(dimName)
			// Positions are recomputed with the current partition after the new dimension is
			// appended.
			cubeBuilder.dimensions.resetPosition(cubeBuilder.partition)
			dimBuilder.aliases = aliases
			val currentRowCount: Long = cubeWorkspace.rowCount
			val defaultMemberName: String = metadataCmdInfo.defaultMemberName
			// An empty default member name means no default member is created.
			if (defaultMemberName.length > 0) {
				StringValidator.validateMember(defaultMemberName)
				val defMember: MemberBuilder = dimBuilder.members.add(defaultMemberName)
				// Only when the cube already holds rows is the default member pinned to fixed
				// number 0.
				if (currentRowCount > 0) {
					defMember.fixedNumber = 0
				}
			} else {
				// With existing rows and no default member, the command must allow null or
				// creation is refused.
				if (currentRowCount > 0 && !metadataCmdInfo.allowNull) {
					throw RuntimeException("Create dimension($dimName at $cubeName) error, should set AllowNull = true if not set DefaultMemberName.")
				}
			}
			dimBuilder.allowNull = metadataCmdInfo.allowNull
			dimBuilder.defaultMemberName = defaultMemberName
			dimBuilder.continuousData = metadataCmdInfo.dimensionContinuousData

			val tags = metadataCmdInfo.tagDefinitions
			if (tags.isNotEmpty()) {
				dimBuilder.tagDefinitions = tags
			}

			dimBuilder.autoCreateSimpleMember = metadataCmdInfo.autoCreateSimpleMember
			dimBuilder.simpleMemberCaseSensitive = metadataCmdInfo.simpleMemberCaseSensitive
			dimBuilder.treeEvolutionScopeModel = metadataCmdInfo.treeEvolutionScopeModel

			dimBuilder.repair()

			// The list already holds the new dimension, so when it is the only dimension the new
			// dimension reads back its own index format.
			val indexFormat =
				if (cubeBuilder.dimensions.isNotEmpty()) {
					cubeBuilder.dimensions[0].indexFormat
				} else ""

			dimBuilder.indexFormat = indexFormat
			dimBuilder.repairProperties()

			val event = CreateDimensionEvent(
					cubeBuilder,
					dimBuilder,
					writerContext.extendCubeBuilder.getExtendDimension(dimBuilder),
					metadataCmdInfo.properties as ImmutablePropertyBag,
					currentRowCount)

			// The event is invoked before save, so builder changes made by its handlers are
			// written in the same save.
			cubeWorkspace.metadataStorage.invokeEvent(event)

			// The extend dimension builder comes from the event, so extend members can only be
			// enabled after the event has run.
			if (metadataCmdInfo.supportSimpleMember) {
				event.extendDimensionBuilder.enableExtendMembers()
			}

			writerContext.save()

			event.deleteDirs
		}

		cubeWorkspace.onMetadataUpdated()

		// require fails if a directory cannot be fully deleted.
		deleteDirs?.forEach {
			require(it.deleteRecursively())
		}
	}

	private fun alterDimension() {
		cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
			val builder = writerContext.cubeBuilder
			val events = mutableListOf<AlterDimensionEvent>()
			// With no items the command alters the single dimension it names; otherwise each item
			// names one dimension with its own properties.
			if (metadataCmdInfo.items.isEmpty()) {
				val dimBuilder = builder.dimensions.get(metadataCmdInfo.name)
				val event = AlterDimensionEvent(olapWorkspace, cubeWorkspace, builder, dimBuilder, metadataCmdInfo.properties as ImmutablePropertyBag, writerContext)
				events.add(event)
				cubeWorkspace.metadataStorage.invokeEvent(event)
			} else {
				metadataCmdInfo.items.forEach {
					val dimBuilder = builder.dimensions.get(it.name)
					val event = AlterDimensionEvent(olapWorkspace, cubeWorkspace, builder, dimBuilder, it.properties as ImmutablePropertyBag, writerContext)
					events.add(event)
					cubeWorkspace.metadataStorage.invokeEvent(event)
				}
			}

			// Extend members are enabled only after every alter event has been invoked.
			events.forEach {
				if (it.needSupportSimpleMember) {
					it.alterExtendDimensionBuilder.value.enableExtendMembers()
				}
			}

			writerContext.save()
		}

		cubeWorkspace.onMetadataUpdated()
	}

	private fun dropDimension(cubeName: String) {
		val dimensionName = metadataCmdInfo.name
		val cube = cubeWorkspace.metadata
		if (!cube.dimensions.contains(dimensionName)) {
			throw Res.getRuntimeException(Res.dimensionMetadataCommandException_2, dimensionName, cubeName)
		}
		val dimension = cube.dimensions.get(dimensionName)
		// A dimension tied to a simple level partition cannot be dropped at all.
		if (cube.partition is SimpleLevelPartitionMetadata && cube.partitionItems.associatedDimension.contains(dimension)) {
			throw Res.getNotSupportedException(Res.dimensionMetadataCommandException_7, dimension.name)
		}
		val isPartitionDimension = if (cube.enabledPartition) {
			val partitionDimensions: Array<Dimension> = cube.partitionItems.associatedDimension
			partitionDimensions.contains(dimension)
		} else {
			false
		}
		val partitionDimensionCount = if (cube.enabledPartition) {
			cube.partitionItems.associatedDimension.size
		} else {
			0
		}
		// Refuses to drop the last non-partition dimension; e.g. 3 dimensions with 2 partition
		// dimensions gives 3 - 2 = 1 and throws, while dropping one of the partition dimensions
		// passes; with partitioning disabled the count is 0, so the last dimension can't be
		// dropped.
		if (!isPartitionDimension && cube.dimensions.count - partitionDimensionCount == 1) {
			throw Res.getRuntimeException(Res.dimensionMetadataCommandException_3, dimension.name, cubeName)
		}
		if (cube.validFilterCollection.contains(dimension)) {
			throw Res.getRuntimeException(Res.dimensionMetadataCommandException_4, dimensionName, cubeName)
		}
		if (cube.cubeDataLockScopes.contains(dimension)) {
			throw Res.getRuntimeException(Res.dimensionMetadataCommandException_8, dimensionName, cubeName)
		}
		// Blacklist rules block their listed dimensions; a GroupAndMultiRule blocks only Year or
		// Period, compared ignoring case.
		val isShield = cube.aggRules.any {
			when (it) {
				is BlackList -> {
					it.shieldDimensions.contains(dimension)
				}
				is GroupAndMultiRule -> {
					dimension.name.equals("Year", true) || dimension.name.equals("Period", true)
				}
				else -> {
					false
				}
			}
		}

		if (isShield) {
			throw Res.getRuntimeException(Res.dimensionMetadataCommandException_17, dimensionName, cubeName)
		}

		checkPiecewiseExpression(cube, dimension)

		// The event is told whether the cube is empty and whether the dimension is a partition
		// dimension; it decides isRebuild.
		val event = DropDimensionEvent(olapWorkspace, cubeWorkspace, dimension, cubeWorkspace.rowCount == 0L, isPartitionDimension)
		cubeWorkspace.metadataStorage.invokeEvent(event)

		// Without a rebuild, the dimension is removed from the metadata builders only.
		if (!event.isRebuild) {
			cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
				val cubeBuilder = writerContext.cubeBuilder
				val dimensionBuilder = cubeBuilder.dimensions.get(dimensionName)
				val memberCount = dimensionBuilder.members.size
				cubeBuilder.dimensions.remove(dimensionName)
				if (event.isPartitionDimension) {
					// A partition dimension requires a dimension partition builder; any other
					// partition type throws NotSupportedException.
					val partitionBuilder = cubeBuilder.partition as? DimensionPartitionBuilder
							?: throw NotSupportedException()
					val dimensions = partitionBuilder.dimensions.filter {
						it != dimensionName
					}.toTypedArray()
					// Dropping the last partition dimension removes the partition entirely.
					if (dimensions.isEmpty()) {
						cubeBuilder.partition = null
					} else {
						partitionBuilder.dimensions = dimensions
					}
				}
				// Positions are recomputed after the partition change so they reflect the
				// partition that remains.
				cubeBuilder.dimensions.resetPosition(cubeBuilder.partition)
				removeDimensionInAggShieldBuilder(cubeBuilder.aggShieldRules, dimensionName)
				writerContext.save()
			}
		} else {
			DropDimensionCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, dimension, isPartitionDimension).use {
				it.rebuild()
			}
		}

		cubeWorkspace.onMetadataUpdated()

		event.deleteDirs?.forEach {
			require(it.deleteRecursively())
		}
	}

	/**
	 * Returns the name of the first data scope that contains the dimension, or null if none does.
	 */
	private fun getContainDimensionScopeName(cubeDataScopes: CubeDataScopeCollection, dimension: Dimension): String? {
		cubeDataScopes.forEach {
			if (it.containsDimension(dimension)) {
				return it.name
			}
		}
		return null
	}

	private fun checkPiecewiseExpression(cube: Cube, dimension: Dimension) {
		// Skips both scans when the cube has no data scopes or piecewise expressions.
		if (!cube.anyCubeDataScopesOrPiecewiseExpression) {
			return
		}
		val dimensionName = dimension.name
		val cubeName = cube.name
		val scopeName = getContainDimensionScopeName(cube.cubeDataScopes, dimension)
		if (scopeName != null) {
			throw Res.getRuntimeException(
					Res.dimensionMetadataCommandException_5,
					cubeName,
					scopeName,
					dimensionName
			)
		}
		// Scans members of every other dimension for piecewise expressions whose scope contains
		// the dropped dimension; expressions without a scope never block the drop.
		val otherDimensions = cube.dimensions.filter {
			it != dimension
		}
		otherDimensions.forEach {
			val currDimensionName = it.name
			it.members.forEach members@ { memberValue ->
				val expressionUnit = memberValue.tryGetOriginal()
				if (expressionUnit != null  && expressionUnit is PiecewiseExpressionUnit) {
					val hitExpressionScope = expressionUnit.expressions.any {exp ->
						val scope: CubeDataScope? = exp.scope
						if(scope == null) false else scope.containsDimension(dimension)
					}
					if (hitExpressionScope) {
						throw Res.getRuntimeException(
								Res.dimensionMetadataCommandException_6,
								cubeName,
								currDimensionName,
								memberValue.name,
								dimensionName)
					}
				}
			}
		}
	}

	companion object {
		/**
		 * Blacklist rules lose the dropped dimension from their items; data partition rules are
		 * removed whole when Period or Year is dropped, matched here with exact case.
		 */
		fun removeDimensionInAggShieldBuilder(aggShieldRules: AggShieldRuleBuilderCollection, dropDimensionName: String) {
			val removeRuleNames = ArrayList<String>()
			aggShieldRules.forEach {
				when(it) {
					is AggShieldRuleBlackListBuilder -> {
						if (it.items.contains(dropDimensionName)) {
							val newItems = it.items.filter { item ->
								item != dropDimensionName
							}.toTypedArray()
							it.items = newItems
						}
					}

					is AggShieldRuleDataPartitionBuilder -> {
						if (dropDimensionName == "Period" || dropDimensionName == "Year") {
							removeRuleNames.add(it.name)
						}
					}
				}
			}

			// Rule names are collected first and removed after the loop, so the collection is not
			// changed while forEach walks it.
			removeRuleNames.forEach {
				aggShieldRules.remove(it)
			}
		}

		/**
		 * The name and each alias split from the command must be valid and unused by any dimension
		 * or measure of the cube.
		 */
		fun buildAliasesName(cubeBuilder: CubeBuilder, name: String, alias: String?): Collection<String> {
			checkName(cubeBuilder, name)
			val aliases = IAliasedItem.Utils.splitAliasFromCommand(name, alias)
			aliases.forEach {
				checkName(cubeBuilder, it)
			}
			return aliases
		}

		private fun checkName(cubeBuilder: CubeBuilder, name: String) {
			StringValidator.validate(name)
			// Dimensions and measures share one namespace, so a name taken by either throws with
			// the matching message.
			if (cubeBuilder.dimensions.contains(name)) {
				throw Res.getRuntimeException(
						Res.dimensionMetadataCommandException_1,
						name,
						cubeBuilder.name
				)
			}
			if (cubeBuilder.measures.contains(name)) {
				throw Res.getRuntimeException(
						Res.measureMetadataCommandException_1,
						name,
						cubeBuilder.name
				)
			}
		}
	}
}
