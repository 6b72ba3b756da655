/*
 * Loads a cube factory by reflection from a fixed class name and casts it to ICubeFactory, turning
 * a missing class into a not-supported exception.
 */
package kd.bos.olapServer2.tools

import kd.bos.olapServer.dataAdapter.ICubeFactory

object CubeFactoryCreator {

    fun create(): ICubeFactory {
        try
        {
            val classType = Class.forName("kd.bos.olapServer.tools.CubeFactory");

            val cubeFactory = classType.newInstance();
            return cubeFactory as ICubeFactory
        }
        catch (ex: ClassNotFoundException)
        {
            throw Res.getNotSupportedException(Res.cubeRecoveryException_7);
        }

    }
}
