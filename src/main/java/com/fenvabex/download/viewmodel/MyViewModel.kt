/*
 * Launches coroutines on IO or Main, each scope under its own SupervisorJob so one failing job
 * leaves its siblings running. reset cancels all jobs in both scopes, and onCleared calls it when
 * the ViewModel is discarded.
 */
package com.fenvabex.download.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MyViewModel : ViewModel() {
    private var ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun launchInMainViewModel(block: suspend CoroutineScope.() -> Unit): Job {
        return mainScope.launch { block() }
    }

    fun launchInIOViewModel(block: suspend CoroutineScope.() -> Unit): Job {
        return ioScope.launch { block() }
    }

    fun reset() {
        ioScope.cancel()
        mainScope.cancel()
        // New scopes are needed because a cancelled scope stays cancelled, and later launches in
        // it would never run their block.
        ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }

    override fun onCleared() {
        super.onCleared()
        reset()
    }
}
