// Stand-in for Play Core's tasks.Task (not served here): the Play Store stand-in answers at once, so
// a task is complete when made and a success listener runs when added.
package com.google.android.play.core.tasks

class Task<ResultT> internal constructor(private val result: ResultT?) {

    fun isComplete(): Boolean = true

    fun isSuccessful(): Boolean = true

    fun addOnSuccessListener(listener: OnSuccessListener<in ResultT>): Task<ResultT> {
        listener.onSuccess(result)
        return this
    }

    companion object {
        internal fun <ResultT> completed(result: ResultT?) = Task(result)
    }
}
