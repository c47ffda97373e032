/*
 * Callback set for a task's run, with a typed result on success and the exception on failure.
 */
package com.pelverix.base;

/** Follows a BaseRoboAsyncTask from outside: start, its result or error, and the end. */
public interface TaskResultTempHandler<ResultT> {

    void onStart();

    void onSuccess(ResultT result);

    void onError(Exception e);

    void onFinish();
}
