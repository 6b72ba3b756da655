/*
 * Holds the registry of function executors, keyed by each executor's name. createDefault builds
 * the registry with the built-in executors. register can add more at run time. Lookups throw on an
 * unknown name, and registering a name that is already present throws.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.tools.Res

public class FunctionManager(vararg functions: IFunctionExecutor) {
    companion object {
        /**
         * Every built-in executor must report a distinct name, or construction throws.
         */
        internal fun createDefault(): FunctionManager {
            return FunctionManager(
                CubeCountFunctionExecutor(),
                MetadataNamesFunctionExecutor(),
                PartitionFunctionExecutor(),
                PartitionFunctionExecutorV2(),
                PropertyFunctionExecutor(),
                FactorFunctionExecutor(),
                DynamicInfoFunctionExecutor(),
                AggShieldRuleFunctionExecutor(),
                CubeStructureFunctionExecutor(),
                DBStructureFunctionExecutor(),
                HealthReportFunctionExecutor(),
                ThreadTracesFunctionExecutor(),
                DefaultValidDataRuleFunctionExecutor(),
                CubeZipInfoFunctionExecutor(),
                MemberInfoFunctionExecutor(),
                ValidDataRulesMetadataFunctionExecutor(),
                CubeDataScopeFunctionExecutor(),
                FactorFunctionExecutorV2(),
                DSCacheInfoFunctionExecutor(),
                ServerInfoFunctionExecutor(),
                CubeMeasuresFunctionExecutor(),
                CubeDataLockRuleFunctionExecutor(),
                CubeLockRuleCellStatusFunctionExecutor(),
                CubeDataLockRuleNameFunctionExecutor(),
                CustomPropertyAndTagFunctionExecutor(),
                DifferenceSimpleMemberListFunctionExecutor(),
                ReadySlavesInfoFunctionExecutor()
      )
        }
    }
    /**
     * Never changed in place: register builds a new map and swaps it in, and the volatile field
     * lets readers without a lock see the latest map.
     */
    @Volatile
    private var functions:Map<String,IFunctionExecutor>

    init{
        val newfunctions=HashMap<String, IFunctionExecutor>()
        // Here functions is the vararg parameter, not the property. A second executor with the
        // same name makes put return the earlier one, which raises the duplicate-name exception.
        functions.forEach{f->
            val name=f.name
            if(newfunctions.put(name,f)!=null){throw Res.getRuntimeException(Res.funtionManagerException_1,name)}
        }
        this.functions=newfunctions
    }


    fun getFunctionInfo(name:String): FunctionInfo {
        val f=functions[name]
        if(f==null){ throw Res.getRuntimeException(Res.funtionManagerException_2,name)}
        return f.getFunctionInfo()
    }
    /**
     * Builds a new list of name and description pairs on each read, from whichever map is current
     * at that moment.
     */
    val functionDefines: Iterable<FunctionDefine> get() {
        return functions.values.map { f-> FunctionDefine(f.name,f.description)}
    }

    /**
     * The lock orders concurrent registrations, so two copies cannot each add a name while
     * dropping the other's.
     */
    @Synchronized
    public fun register(function: IFunctionExecutor){
        val oldfunctions=this.functions
        val name=function.name
        if(oldfunctions.containsKey(name))
        {
            throw Res.getRuntimeException(Res.funtionManagerException_1,name)
        }
        val newfunctions=HashMap(oldfunctions)
        newfunctions.put(name,function)

        this.functions=newfunctions

    }
    /**
     * Indexing syntax such as manager[name]; it throws rather than returning null when the name is
     * unknown.
     */
    public operator fun get(name:String): IFunctionExecutor{
        val f=functions[name]
        if(f==null){ throw Res.getRuntimeException(Res.funtionManagerException_2,name)}
        return  f
    }

}
