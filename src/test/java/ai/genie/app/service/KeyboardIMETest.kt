/*
 * Runs the real KeyboardIME under Robolectric with native graphics and checks its candidate bar by
 * pixels. Each test shows completions through onDisplayCompletions, takes the bar the host placed
 * in the candidates area, lays it out 1500px wide, draws it into a bitmap and reads colours at
 * columns that slots rebuilds from the word widths. The touch test first binds a recording input
 * connection so commits can be observed.
 */
package ai.genie.app.service

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.CompletionInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import candidates.CandidateBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardIMETest {
    /**
     * Expected ink of an emphasised candidate; base is ordinary ink and highlight the pressed-slot
     * fill.
     */
    private val accent = 0xFF123456.toInt()
    private val base = 0xFFCBCBD2.toInt()
    private val highlight = 0xFFFFE082.toInt()
    /**
     * Five words, one more than the bar draws, so the drawing test can check the fifth is left
     * out.
     */
    private val words = listOf("one", "two", "three", "four", "five")
    private val ime = Robolectric.setupService(KeyboardIME::class.java).also {
        // The part of the host that Robolectric leaves out: the window's token.
        val setToken = it.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java)
        setToken.isAccessible = true
        setToken.invoke(it.window, Binder())
    }
    private val frame get() = ime.window.findViewById<ViewGroup>(android.R.id.candidatesArea)!!

    private fun show(texts: List<String>?): CandidateBar {
        ime.onDisplayCompletions(texts?.mapIndexed { i, t -> CompletionInfo(i.toLong(), i, t) }?.toTypedArray())
        // Valid only once a non-empty list has shown the candidates view, since the host creates
        // the bar then; show(null) is used only after that.
        return frame.getChildAt(0) as CandidateBar
    }

    private fun draw(bar: View): Bitmap {
        bar.measure(
            View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        bar.layout(0, 0, bar.measuredWidth, bar.measuredHeight)
        return Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }
    }

    /** The columns of each drawn slot: the text plus 95px each side. */
    private fun slots(bar: View, count: Int): List<IntRange> {
        // Assumes the bar paints text at 25 times the density and pads each word by 95px on each
        // side.
        val paint = Paint().apply { textSize = 25f * bar.resources.displayMetrics.density }
        var x = 0
        return words.take(count).map {
            // A word measuring 60px gives 0 until 250, and the next slot starts at 250.
            val width = paint.measureText(it).toInt() + 190
            (x until x + width).also { x += width }
        }
    }

    /** The colour of the most opaque pixel of a slot's text, or 0 where nothing is painted. */
    private fun ink(bitmap: Bitmap, slot: IntRange): Int {
        var best = 0
        for (x in slot.first + 95..slot.last - 95) for (y in 0 until bitmap.height) {
            val pixel = bitmap.getPixel(x, y)
            // Antialiased edges are less opaque than a glyph's core, so the strongest pixel
            // carries the text's full colour.
            if (Color.alpha(pixel) > Color.alpha(best)) best = pixel
        }
        return best
    }

    private fun touch(bar: View, action: Int, x: Int) {
        val time = SystemClock.uptimeMillis()
        // A y of 15 lies within the bar, so only x decides which slot is touched.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x.toFloat(), 15f, 0))
    }

    @Test
    fun startsAndGivesTheHostACandidateBar() {
        ime.onDisplayCompletions(arrayOf(CompletionInfo(0, 0, "one")))
        assertTrue(frame.getChildAt(0) is CandidateBar)
        assertEquals(View.VISIBLE, frame.visibility)
    }

    @Test
    fun drawsTheFirstFourCompletionsAndEmphasisesTheFirst() {
        val bar = show(words)
        val bitmap = draw(bar)
        val density = bar.resources.displayMetrics.density
        // At density 1 this is 25 + 5 = 30, as each part is truncated on its own.
        assertEquals((25f * density).toInt() + (5.7f * density).toInt(), bar.measuredHeight)
        val slots = slots(bar, 4)
        assertEquals(listOf(accent, accent, accent, accent), slots.map { ink(bitmap, it) })
        // Two columns past the last slot allow for width rounding; the rest, where a fifth word
        // would sit, must be transparent.
        for (x in slots.last().last + 2 until bitmap.width) for (y in 0 until bitmap.height) {
            assertEquals(0, bitmap.getPixel(x, y))
        }

        show(null)
        assertNotEquals(View.VISIBLE, frame.visibility)
        assertEquals(0, ink(draw(bar), 0 until bitmap.width))
    }

    @Test
    fun highlightsTheTouchedSlotAndCommitsItWhenTheFingerLifts() {
        val committed = mutableListOf<CharSequence>()
        val editor = object : BaseInputConnection(View(ime), false) {
            override fun commitCompletion(text: CompletionInfo) = committed.add(text.text)
        }
        // The host's binding to an editor, which Robolectric leaves out.
        InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.java
        ).apply { isAccessible = true }.invoke(ime, editor, EditorInfo(), false)
        val bar = show(words)
        val slots = slots(bar, 4)
        touch(bar, MotionEvent.ACTION_DOWN, slots[1].first + 100)
        val pressed = draw(bar)
        // Each slot is sampled in its left padding near the bottom, where no text is drawn, so
        // only the pressed one shows highlight.
        assertEquals(listOf(0, highlight, 0, 0), slots.map { pressed.getPixel(it.first + 5, bar.height - 2) })
        touch(bar, MotionEvent.ACTION_UP, slots[1].first + 100)
        assertEquals(0, draw(bar).getPixel(slots[1].first + 5, bar.height - 2))
        assertEquals(listOf<CharSequence>("two"), committed)
    }

    @Test
    fun withoutEmphasiseFirstTheSecondCandidateIsEmphasised() {
        val bar = show(words)
        bar.setCandidates(words, true, false)
        val bitmap = draw(bar)
        assertEquals(listOf(base, accent), slots(bar, 2).map { ink(bitmap, it) })
    }
}
