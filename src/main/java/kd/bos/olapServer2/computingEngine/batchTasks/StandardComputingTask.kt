/*
 * Drains sub target lists from the workspace's shared resource container, runs each target's
 * computing unit against its factors, and writes the main measure value back to the list.
 * onStarting flushes factor results, linked-cube factor lists and the target list before any job
 * runs; executeJobCore then reads the immutable views of that flushed data. Exceptions raised by
 * units are rethrown as runtime exceptions that carry the unit.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

class StandardComputingTask(private val computingWorkspace: ComputingWorkspace):ComputingTask(){
    override fun onStarting() {
        super.onStarting()
        computingWorkspace.sharedResourceContainer.flushFactorResultList()
        computingWorkspace.sharedResourceContainer.linkedCubeFactorLists.flushAllLinkedCubeFactorLists()
        computingWorkspace.sharedResourceContainer.flushTargetList()
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        // Keeps polling until no sub target list remains.
        var targetList=computingWorkspace.sharedResourceContainer.pollSubTargetList()
        val factorResult=computingWorkspace.sharedResourceContainer.getIImmutableDictionaryFactorResult()
        val linkedFactorResult=computingWorkspace.sharedResourceContainer.linkedCubeFactorLists.getImmutableLinkedCubeFactorLists()
        val continueToken=CancellableToken.continueToken
        val scope=ComputingScope(ctx.cube,ctx.mainDimension)
        // A single row key is reused for every factor lookup in this job.
        val cacheKey=SimpleRowKey(computingWorkspace.cube)
        while(targetList!=null){
            val source=targetList.iterator()
            val units=computingWorkspace.dependencyContainer
            // The token is checked for each target, so cancelling ends the scan of the current
            // list; each later list is still polled and counted but stops at its first target.
            while(source.next() && continueToken.canContinue()){
                val targetKey=source.targetKey
                val unit=units[source.calcUnitId]
                val disableBroadcastFactors=unit.factors.disableBroadcastFactors
                // Units with no broadcast-disabled factors take the plain factor array. Otherwise
                // factors are resolved for the target key against the factor and linked-cube
                // results.
                if(disableBroadcastFactors.isNullOrEmpty()){
                    scope.switch(unit, targetKey,source.getFactorArray())
                }else {
                    scope.switch(unit, targetKey,source.getFactorArray(targetKey,disableBroadcastFactors,factorResult,linkedFactorResult,cacheKey))
                }
                val mainMeasureValue=execute(unit,scope)
                targetList.updateTargetValue(source.index,mainMeasureValue)
            }
            // The factor count is added for each list, including a list whose scan was cut short.
            ctx.factorCount.addAndGet(targetList.factorCount)
            targetList=computingWorkspace.sharedResourceContainer.pollSubTargetList()
        }
    }

    private fun execute(unit:IComputingUnit, scope: IComputingScope):Any? {
        val value=try {
            unit.execute(scope)
        }catch (ex:ArithmeticException){
            // Division-by-zero messages map to computingTaskException_2, a missing message maps to
            // _3, and any other message maps to _1 along with the message text.
            throw when(ex.message){
                null->Res.getRuntimeException(Res.computingTaskException_3,ex,unit)
                "BigInteger divide by zero","Division by zero"-> Res.getRuntimeException(Res.computingTaskException_2,ex,unit)
                else-> Res.getRuntimeException(Res.computingTaskException_1,ex,unit,ex.message)
            }
        }catch (ex:Exception){
            throw Res.getRuntimeException(Res.computingTaskException_1,ex,unit,ex.message)
        }
        // The undefined sentinel is stored as null.
        return if(value===undefined){null}else{value}
    }
}
