/*
 * Passes the editor's completions to a candidate bar and commits the one picked.
 * onDisplayCompletions keeps the array and hands the bar its texts in the same order, so
 * pickSuggestion can use a bar index directly on that stored array.
 */
package ai.genie.app.service

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.CompletionInfo
import candidates.CandidateBar

/**
 * The input method that the host binds; it shows the editor's completions in a [CandidateBar].
 */
class KeyboardIME : InputMethodService() {
    private var candidateBar: CandidateBar? = null
    private var completions: Array<CompletionInfo>? = null

    override fun onCreateCandidatesView(): View {
        val bar = CandidateBar(this)
        bar.setService(this)
        candidateBar = bar
        return bar
    }

    override fun onDisplayCompletions(completions: Array<CompletionInfo>?) {
        this.completions = completions
        // Shown first: the host creates the bar only when it first shows the candidates view.
        setCandidatesViewShown(!completions.isNullOrEmpty())
        candidateBar?.setCandidates(completions?.map { it.text?.toString() }, true, true)
    }

    /** Commits the completion that the candidate bar shows at [index]. */
    fun pickSuggestion(index: Int) {
        // Nothing is committed while no completions are stored or no input connection is bound.
        completions?.let { currentInputConnection?.commitCompletion(it[index]) }
    }
}
