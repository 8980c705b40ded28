// Stand-in for Play Core's tasks.OnSuccessListener (not served here).
package com.google.android.play.core.tasks

interface OnSuccessListener<ResultT> {
    fun onSuccess(result: ResultT?)
}
