/*
 * Bundles the row-writing switches. Workspaces whose metadata requires DS get the option that
 * loads original values. cachePartition turns off creating events, observers and base writes.
 */
package kd.bos.olapServer2.storages

class InputRowWriterOption(
    val enableLock: Boolean,
    val enableCreatingEvent: Boolean,
    val enableObserver: Boolean,
    val enableLoadOriginalValues: Boolean,
    val writeToBase:Boolean
) {
    companion object{

        private val default_ = InputRowWriterOption(true, true, true, false,true)
        private val defaultWithDS = InputRowWriterOption(true, true, true, true,true)
        val cachePartition = InputRowWriterOption(true, false, false, false,false)
        val CubeWorkspace.defaultInputRowWriterOption:InputRowWriterOption
            get() {
                return if (metadata.requireDS){
                    defaultWithDS
                }else{
                    default_
                }
            }
    }
}
