/*
 * Date range scope with integer start and end bounds, defaulting to -1 and Int.MAX_VALUE, that
 * converts into a DateScopeBuilder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.DateScopeBuilder
import kd.bos.olapServer2.tools.Res

class DateScopeItem : CubeDataScopeItem {
    @JsonProperty("startDate")
    var startDate: Int = -1
    @JsonProperty("endDate")
    var endDate: Int = Int.MAX_VALUE

    constructor(): this("")
    /**
     * Delegates to the no-arg constructor, so the name is empty.
     */
    constructor(startDate: Int = -1, endDate: Int = Int.MAX_VALUE):this() {
        this.startDate = startDate
        this.endDate = endDate
    }
    constructor(name: String): super(name)

    override fun createBuilder(cubeBuilder: CubeBuilder): CubeDataScopeBuilder
    {
        // Start must be strictly below end: start 5 with end 5 throws, while start 5 with end 6
        // builds.
        if(startDate>=endDate) {
            throw Res.getRuntimeException(Res.dateScopeItemCommandException_1, startDate,endDate)
        }
        return DateScopeBuilder(startDate,endDate)
    }
}
