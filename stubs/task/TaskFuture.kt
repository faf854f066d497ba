// Stand-in for the task library imported as task.*: runs a Callable on an ExecutorService.
package task

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object TaskFuture {

    val defaultExecutor: ExecutorService = Executors.newCachedThreadPool()

    fun <T> submit(executor: ExecutorService, callable: Callable<T>): Future<T> = executor.submit(callable)
}
