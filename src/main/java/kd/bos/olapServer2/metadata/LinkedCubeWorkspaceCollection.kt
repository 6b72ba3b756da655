/*
 * Gathers the cube workspaces linked to one main cube, and every one of them must share the main
 * cube's "database" property. register looks a cube up by name in the OLAP workspace, checks that
 * property and stores the cube in two maps, one keyed by id and one by name. The getters then read
 * those maps and throw NullPointerException for any cube not registered. Relations between the
 * main cube and each linked cube are built on first request per id and cached.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class LinkedCubeWorkspaceCollection : ILinkedCubeWorkspaceCollection {

    private val olapWorkspace: OlapWorkspace
    private val database: String
    private val mainCubeWorkspace: CubeWorkspace
    private var _cubesCacheById: HashMap<Int, CubeWorkspace>? = null
    private var _cubesCacheByName  : HashMap<String, CubeWorkspace>? = null
    private val cubeRelations = HashMap<Int?, CubeRelation>()
    private val cubesCacheById: HashMap<Int, CubeWorkspace>
        get() {
            if(_cubesCacheById ==null){
                _cubesCacheById =HashMap<Int,CubeWorkspace>()
            }
            return _cubesCacheById!!
        }
    private val cubesCacheByName: HashMap<String, CubeWorkspace>
        get() {
            if(_cubesCacheByName ==null){
                _cubesCacheByName =HashMap<String, CubeWorkspace>()
            }
            return _cubesCacheByName!!
        }

    /**
     * The main cube's database name is read once here and kept for every later register check.
     */
    constructor(olapWorkspace: OlapWorkspace, mainWorkspace: CubeWorkspace) : this(
        olapWorkspace,
        mainWorkspace,
        getDatabaseName(mainWorkspace)
    )

    private constructor(
        olapWorkspace: OlapWorkspace,
        mainWorkspace: CubeWorkspace,
        databaseName: String
    ) {
        this.olapWorkspace = olapWorkspace
        mainCubeWorkspace = mainWorkspace
        database = databaseName
    }

    override fun register(cubeName: String) {
        val cubeWorkspace: CubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        val database = getDatabaseName(cubeWorkspace)
        // An empty database property is rejected before the comparison, so cubes that lack it can
        // never be linked.
        if (database.length == 0) {
            throw Res.getRuntimeException(
                Res.linkedCubeWorkspaceCollectionException_1,
                PROPERTY_KEY
            )
        }
        // A cube from another database is refused, and the error names both database values.
        if (database != this.database) {
            throw Res.getRuntimeException(
                Res.linkedCubeWorkspaceCollectionException_2,
                PROPERTY_KEY,
                database,
                this.database
            )
        }
        val cubesCacheById = cubesCacheById
        // A cube whose id is already present leaves both maps unchanged, so registering the same
        // cube twice has no further effect.
        if (cubesCacheById[cubeWorkspace.cubeId] == null) {
            cubesCacheByName[cubeWorkspace.metadata.name] = cubeWorkspace
            cubesCacheById[cubeWorkspace.cubeId] = cubeWorkspace
        }
    }

    override fun getCube(cubeName: String): Cube {
        return cubesCacheByName[cubeName]!!.metadata
    }

    override fun getCubeWorkspace(cubeName: String): CubeWorkspace {
        return cubesCacheByName[cubeName]!!
    }

    override fun getCube(cubeId: Int): Cube {
        return cubesCacheById[cubeId]!!.metadata
    }

    override fun getCubeWorkspace(cubeId: Int): CubeWorkspace {
        return cubesCacheById[cubeId]!!
    }

    override fun getCount(): Int {
        return cubesCacheById.size
    }

    /**
     * Reads the backing field, not the getter, so this returns null until register, getCount or an
     * id lookup has created the map; after that it is the map's live values view.
     */
    override fun getOtherCubeWorkspaces(): Iterable<CubeWorkspace>? {
        return _cubesCacheById?.values
    }

    override fun getCubeRelation(cubeId: Int): CubeRelation {
        // Each id builds its relation once, from the main cube and the registered cube; if the id
        // is not registered, getCube throws and nothing is cached.
        return cubeRelations.getOrPut(cubeId,defaultValue = {CubeRelation(this.mainCubeWorkspace.metadata, this.getCube(cubeId))})
    }

    companion object {
        private const val PROPERTY_KEY = "database"
        /**
         * Both the constructor and register use this to read the "database" property from a cube's
         * metadata.
         */
        private fun getDatabaseName(cubeWorkspace: CubeWorkspace): String {
            return cubeWorkspace.metadata.properties.get(PROPERTY_KEY)
        }
    }
}
