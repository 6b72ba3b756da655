/*
 * Implements the getHealthReport function at the OLAP level. It collects plain health reports from
 * the OLAP workspace and from each loaded workspace, passing an optional excludeTag filter to
 * each. The combined list is serialized to a JSON array string and returned under the single key
 * "reports".
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.monitorReports.PlainHealthReport
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class HealthReportFunctionExecutor : IFunctionExecutor{
  override val name: String
      get() {
        val ret = "getHealthReport"
return  ret
    }

  override val description: String
      get() {
        return Res.healthReportFunctionExecutorDescription
    }

  override    fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
       currentNode: IReplicationNode?
    ): ImmutablePropertyBag{

        val parameters=command.parameters
        // Missing when the caller sends no excludeTag; the null is passed on to getReports.
        val excludeTag=parameters["excludeTag"] as String?
        val reports= ArrayList<PlainHealthReport>()
        reports.addAll( olapWorkspace.healthReports.getReports(excludeTag))

        // Adds each loaded workspace's reports after the OLAP workspace's own, so the array keeps
        // that order.
        for( c in olapWorkspace.loadedWorkspaces){
            reports.addAll(  c.healthReports.getReports(excludeTag))

        }
        val propertyBag = PropertyBag()
        // Serializes as a typed array, and the result is stored as a string, not as nested
        // objects.
        val writer = JsonHelper.mapper.writerWithType(Array<PlainHealthReport>::class.java)
        val s = writer.writeValueAsString(reports.toTypedArray())

        propertyBag.set("reports", s)
       return propertyBag
    }
   override  fun getFunctionInfo(): FunctionInfo {

       // OLAP level only, no parameters, and a single JSON-typed result named "reports", matching
       // what execute returns.
       var ret = FunctionInfo(     name = name,
       description = description,
       supportOlapLevel = true,
       supportCubeLevel = false,
       parameters = ArrayList<FunctionInfo.ParameterItem>() ).addResult(FunctionInfo.ResultItem("reports",null,FunctionInfo.TypeJson))

       return  ret
    }
}
