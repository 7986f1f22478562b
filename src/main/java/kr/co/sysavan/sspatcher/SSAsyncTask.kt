/*
 * Hands doInBackground, with the given parameters, to a caller-supplied executor and returns the
 * task itself; SSAsyncTaskSimple lets a subclass override a parameterless doInBackground instead.
 */
package kr.co.sysavan.sspatcher

import java.util.concurrent.Executor

/**
 * Runs doInBackground on the executor it is given; results stay with the task.
 */
abstract class SSAsyncTask<Params, Progress, Result> {

    protected abstract fun doInBackground(vararg params: Params): Result?

    fun execute(executor: Executor, vararg params: Params): SSAsyncTask<Params, Progress, Result> {
        executor.execute { doInBackground(*params) }
        return this
    }

    abstract class SSAsyncTaskSimple : SSAsyncTask<Void, Void, Void>() {

        protected abstract fun doInBackground()

        final override fun doInBackground(vararg params: Void): Void? {
            doInBackground()
            return null
        }
    }
}
