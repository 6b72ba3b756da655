package kd.bos.olapServer2.common

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService

/**
 * Named groups of tasks that run on the executor. The tasks of one group run in parallel; a group
 * starts only after every group named in its dependencies has finished without error.
 * submitAndWaitTasks runs the groups added so far and waits for them; the first failure is thrown
 * and the groups that depend on a failed group do not run.
 */
class DependencyTaskCollection(private val executor: ExecutorService) {
    private class TaskGroup(val tasks: Array<out () -> Unit>, val dependencies: Array<out String>)

    private val _groups = LinkedHashMap<String, TaskGroup>()

    @Synchronized
    fun addTaskGroup(name: String, tasks: Array<out () -> Unit>, dependencies: Array<out String> = emptyArray()) {
        require(!_groups.containsKey(name)) { "task group $name exists." }
        _groups[name] = TaskGroup(tasks, dependencies)
    }

    fun submitAndWaitTasks() {
        val groups = synchronized(this) {
            val copy = LinkedHashMap(_groups)
            _groups.clear()
            copy
        }
        val futures = HashMap<String, CompletableFuture<Void>>()
        val visiting = HashSet<String>()

        fun getFuture(name: String): CompletableFuture<Void> {
            futures[name]?.let { return it }
            val group = groups[name] ?: throw IllegalArgumentException("task group $name not found.")
            require(visiting.add(name)) { "task group $name depends on itself." }
            val dependencies = CompletableFuture.allOf(*Array(group.dependencies.size) { i -> getFuture(group.dependencies[i]) })
            val future = dependencies.thenCompose {
                CompletableFuture.allOf(*Array(group.tasks.size) { i ->
                    val task = group.tasks[i]
                    CompletableFuture.runAsync(Runnable { task() }, executor)
                })
            }
            futures[name] = future
            return future
        }

        val all = CompletableFuture.allOf(*Array(groups.size) { i -> getFuture(groups.keys.elementAt(i)) })
        try {
            all.get()
        } catch (ex: ExecutionException) {
            var cause: Throwable = ex.cause ?: ex
            while (cause is CompletionException && cause.cause != null) cause = cause.cause!!
            throw cause
        }
    }
}
