package com.seldaro.printing.api

import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

/** Identity of one submitted job; [await] its terminal outcome. */
data class PrintJobHandle(val jobId: String) {

    /** Suspends until this job reaches a terminal state, then returns it. */
    suspend fun await(api: PrintingApi): PrintJob = api.jobs
        .mapNotNull { list -> list.firstOrNull { it.id == jobId && it.state.isTerminal() } }
        .first()

    /**
     * Only Confirmed, Failed and Cancelled end [await]; any other state keeps it suspended until a
     * later jobs emission shows one.
     */
    private fun PrintJobState.isTerminal(): Boolean =
        this == PrintJobState.Confirmed ||
            this == PrintJobState.Failed ||
            this == PrintJobState.Cancelled
}
