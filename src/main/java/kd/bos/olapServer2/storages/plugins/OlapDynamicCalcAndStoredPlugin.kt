package kd.bos.olapServer2.storages.plugins

import kotlin.reflect.KFunction

import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationSlave
import kd.bos.olapServer2.server.OlapServerContext
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DynamicCalcAndStoredDataObserver

/**
 * Keeps the DS cache partitions of the cubes that require them up to date: each input row writer
 * of such a cube gets an observer that sends the changed rows to the cache, and a cube that is
 * loaded rebuilds the cache partitions whose version no longer matches their base partition.
 * A slave does neither: it receives the cache partitions through the redo of its master.
 */
class OlapDynamicCalcAndStoredPlugin(
    context: OlapWorkspacePluginContext,
    val replicationContext: ReplicationContext
) : OlapWorkspaceBasicPlugin<OlapDynamicCalcAndStoredPlugin.CubeDynamicCalcAndStoredPlugin>(context, true) {
    private val olapContext = context

    companion object {
        /**
         * The class of each constructor reference serves only as a lookup key for the plugin.
         */
        val olapDynamicCalcAndStoredPluginKey: Class<KFunction<OlapDynamicCalcAndStoredPlugin>> =
            ::OlapDynamicCalcAndStoredPlugin.javaClass
        private val cubeDynamicCalcAndStoredPluginKey: Class<KFunction<CubeDynamicCalcAndStoredPlugin>> =
            ::CubeDynamicCalcAndStoredPlugin.javaClass
    }

    override fun getKey(): Any? {
        return olapDynamicCalcAndStoredPluginKey
    }

    override fun getCubePluginKey(): Any {
        return cubeDynamicCalcAndStoredPluginKey
    }

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeDynamicCalcAndStoredPlugin {
        return CubeDynamicCalcAndStoredPlugin(olapContext, context, replicationContext)
    }

    class CubeDynamicCalcAndStoredPlugin(
        olapContext: OlapWorkspacePluginContext,
        context: CubeWorkspacePluginContext,
        private val replicationContext: ReplicationContext
    ) : CubeWorkspacePlugin(context) {
        override fun getKey(): Any? {
            return cubeDynamicCalcAndStoredPluginKey
        }

        /**
         * As for the other DS cache work, only when the cube requires DS and the server context
         * asks for the cache to be kept; the metadata is read each time, since the cube may start
         * or stop requiring DS after it was loaded.
         */
        private fun isRequired(cubeWorkspace: CubeWorkspace): Boolean {
            return cubeWorkspace.metadata.requireDS
                    && OlapContext.tryGetContext(OlapServerContext::class.java)?.requireCacheRebuild == true
                    && !cubeWorkspace.isSandboxEnv
                    && replicationContext.workspace.currentNode.value !is ReplicationSlave
        }

        init {
            val cubeWorkspace = context.cubeWorkspace
            context.inputRowWriterCreating += { _, e ->
                if (isRequired(cubeWorkspace)) {
                    e.registerObserver(DynamicCalcAndStoredDataObserver(cubeWorkspace, cubeWorkspace.metadata.dsCacheDerivation, e.getDataObserverContext()))
                }
            }
            if (isRequired(cubeWorkspace)) {
                DSCacheRebuilder.createRequiredRebuilder(olapContext, context)?.rebuild()
            }
        }
    }
}
