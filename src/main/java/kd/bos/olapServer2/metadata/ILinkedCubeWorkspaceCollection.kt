/*
 * Looks up linked cubes and their workspaces by name or id, registers cube names, and reports the
 * count and the relation of each cube.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

interface ILinkedCubeWorkspaceCollection {
    fun getCube(cubeName: String): Cube
    fun getCubeWorkspace(cubeName: String): CubeWorkspace
    fun getCubeWorkspace(cubeId: Int): CubeWorkspace
    fun getCube(cubeId: Int): Cube
    fun getOtherCubeWorkspaces(): Iterable<CubeWorkspace>?
    fun register(cubeName: String)
    fun getCount(): Int
    fun getCubeRelation(cubeId: Int): CubeRelation

    /**
     * A stand-alone collection holding no cubes. Each lookup by name or id throws the Res runtime
     * exception metadataCollectionException_3, carrying the requested key.
     */
    object EmptyLinkedCubeWorkspaceCollection : ILinkedCubeWorkspaceCollection {
        override fun getCube(cubeName: String): Cube {
            throw Res.getRuntimeException(Res.metadataCollectionException_3, cubeName)
        }

        override fun getCube(cubeId: Int): Cube {
            throw Res.getRuntimeException(Res.metadataCollectionException_3, cubeId)
        }

        override fun getCubeWorkspace(cubeName: String): CubeWorkspace {
            throw Res.getRuntimeException(Res.metadataCollectionException_3, cubeName)
        }

        override fun getCubeWorkspace(cubeId: Int): CubeWorkspace {
            throw Res.getRuntimeException(Res.metadataCollectionException_3, cubeId)
        }

        /**
         * Returns null rather than an empty iterable, so callers must handle null.
         */
        override fun getOtherCubeWorkspaces(): Iterable<CubeWorkspace>? {
            return null
        }

        /**
         * Registering is not supported, and neither is getCubeRelation; both throw
         * NotSupportedException.
         */
        override fun register(cubeName: String) {
            throw NotSupportedException()
        }

        override fun getCount() = 0

        override fun getCubeRelation(cubeId: Int): CubeRelation {
            throw NotSupportedException()
        }
    }
}
