/*
 * Verifies that each partition's stored member bitmaps agree with the member positions held in its
 * data storage. checkBitMap(path) opens a server with OlapWorkspace.cubeWorkspaceUnloadTimeout
 * briefly set to 1. For each cube it loads the workspace and checks every partition under a
 * metadata read lock. Each partition check runs one task per dimension on a fixed thread pool. Any
 * mismatch is thrown as a runtime exception and surfaces through Future.get.
 */
package kd.bos.olapServer2.tools

import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.collections.VirtualImmutableListLong
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

object BitMapCheckTool {

    fun checkBitMap(path: String)
    {
        // The global timeout is saved so that the finally block restores it even when opening or
        // checking the server throws.
        val t = OlapWorkspace.cubeWorkspaceUnloadTimeout
        try
        {
            OlapWorkspace.cubeWorkspaceUnloadTimeout = 1L
            OlapServer(path, true, 10L).use {
                checkBitMap(it)
            }
        }
        finally
        {
            OlapWorkspace.cubeWorkspaceUnloadTimeout = t;
        }
    }

    fun checkBitMap(olapServer: OlapServer) {

        val cubes = olapServer.getCubes()
        var count = 0;
        for (cubeName in cubes)
        {
            ++count;

            // A cube whose workspace fails to load is reported on stdout and skipped, so one
            // broken cube does not stop the scan.
            val workspace: CubeWorkspace? = try {
                olapServer.olapWorkspace.getCubeWorkspace(cubeName)
            } catch (e: Throwable) {
                val s = ("Loading '$cubeName' An exception occurred while initializing CubeWorkspace，message: ${e.message}");
                println(s);
                null
            };

            workspace?.metadataLock?.enterRead { workspace.partitionWorkspacesWithOutCache.forEach { check(it) } };

            // Progress is printed every 100 cubes, for example after 100 and 200 of 250.
            if (count % 100 == 0)
            {
                val s = "Number of cubes processed：【$count/${cubes.size}】";
                println(s);
            }
        }
    }

    private fun check(workspace: AbstractCubeWorkspace)
    {
        val cube = workspace.metadata;
         val rowSize = workspace.rowCount;
        val tasks = ArrayList<Future<*>>();

        val splitCount = workspace.resourcePool.splitCount.toLong();
        // A zero split count leaves nothing to compare, so the partition returns before any pool
        // is created.
        if (splitCount == 0L)
            return;
        val executor = Executors.newFixedThreadPool(cube.dimensions.count());
        // bitmaps are stored as 64-bit words, so the row split must be word aligned
        if (splitCount % 64 == 0L) {
            val longSize = splitCount / 64
            for (dim in cube.dimensions) {
                val source = workspace.dataStorage.createImmutableListInt(dim, splitCount, rowSize)
                val task = executor.submit {
                    // Collects the distinct member positions found in the split; any member absent
                    // from it must have an all-zero bitmap.
                    val set = LinkedHashSet<Int>()
                    for ( s in 0 until splitCount)
                    {
                        set.add(source[s]);
                    }
                    val list: ArrayList<Pair<Int,IQueryBitmap>>  = ArrayList();
                    for (member in dim.members)
                    {
                        val b1 = workspace.dataStorage.createQueryBitmap(dim, member, splitCount)
                        if (!set.contains(member.position))
                        {
                            if (!b1.afterValueIsZero(0)) {
                                throw Res.getRuntimeException(
                                    Res.bitMapCheckToolException_2,
                                    cube.name,
                                    dim.name,
                                    member.name
                                )
                            }
                        }
                        else
                        {
                            list.add(Pair(member.position, b1));
                        }
                    }
                    // Word i covers rows i*64 through i*64+63; for example, splitCount 128 gives
                    // two words, for rows 0–63 and 64–127.
                    for (i in 0 until longSize) {
                        val set64 = LinkedHashSet<Int>()
                        for (j in (i * 64) until (i * 64 + 64))
                        {
                            set64.add(source[j])
                        }
                        for (pair in list)
                        {
                            val position = pair.first;
                            val bitmap = pair.second;
                            // A member that does not appear in this 64-row window must have a zero
                            // word.
                            if (!set64.contains(position))
                            {
                                if (bitmap.get(i) != 0L) {
                                    throw Res.getRuntimeException(
                                        Res.bitMapCheckToolException_3,
                                        cube.name,
                                        dim.name,
                                        dim.members[position].name,
                                        i,
                                        0,
                                        bitmap.get(i)
                                    )
                                }
                            }
                            else
                            {
                                // Rebuilds the expected word from the source values through a
                                // whitelist filter holding only this position, then compares it
                                // with the stored word.
                                val matcher = NumberSetFilter(16384)
                                matcher.add(position)
                                val b2 = VirtualImmutableListLong(source, matcher.whiteListFilter);
                                if ( b2.get(i) != bitmap.get(i))
                                {
                                    throw Res.getRuntimeException(
                                        Res.bitMapCheckToolException_3,
                                        cube.name,
                                        dim.name,
                                        dim.members[position].name,
                                        i,
                                        b2.get(i),
                                        bitmap.get(i)
                                    )
                                }
                            }
                        }
                    }
                }
                tasks.add(task);
            }

            try
            {
                // Waiting on each future rethrows the first task failure, wrapped in an
                // ExecutionException; the pool is shut down in finally either way.
                for (future in tasks)
                {
                    future.get();
                }
            }
            finally
            {
                executor.shutdown();
            }
        }
        else
        {
            // A split count that is not a multiple of 64, such as 100, is reported as an error.
            throw Res.getRuntimeException(Res.bitMapCheckToolException_1, splitCount)
        }
    }

}
