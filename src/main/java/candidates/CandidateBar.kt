/*
 * A keyboard suggestion strip that draws up to four candidate strings side by side, highlights the
 * one under the finger and passes its index to the input service when the finger lifts.
 * setCandidates swaps in a copy of the list and resets scrolling. onDraw lays out each item,
 * records its offset and width, and picks selectedIndex by comparing touchX with each item's span.
 * onTouchEvent only stores the finger position and asks for a redraw, so the selection comes from
 * the most recent draw before ACTION_UP.
 */
package candidates

import ai.genie.app.service.KeyboardIME
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View

internal class CandidateBar(context: Context) : View(context) {
    private val highlight: Drawable
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textColor: Int
    private val baseColor: Int
    private val accentColor: Int
    private val extraHeight: Int
    private var service: KeyboardIME? = null
    private var candidates: List<String?>? = null
    /**
     * Finger x in view coordinates; -1 means no active touch.
     */
    private var touchX = -1
    private var selectedIndex = 0
    /**
     * Scroll position that animateScroll moves scrollX toward, 40px per drawn frame.
     */
    private var scrollTarget = 0
    private var contentWidth = 0
    /**
     * Reset to false on each ACTION_DOWN; while it is true, onDraw neither highlights nor selects
     * any item.
     */
    private var ignoreTouch = false
    private var emphasiseFirst = false
    private var lineBounds: Rect? = null
    /**
     * Eight slots, but onDraw writes only indices 0 to 3.
     */
    private val itemWidths: IntArray = IntArray(8)
    private val itemOffsets: IntArray = IntArray(8)

    init {
        val resources = context.resources
        val displayMetrics = resources.displayMetrics

        setWillNotDraw(false)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false

        paint.apply {
            color = 0xFF123456.toInt()
            textSize = 25f * displayMetrics.density
            strokeWidth = 0f
        }

        highlight = context.getDrawable(
            context.resources.getIdentifier(
                "keyboard_suggest_selected_bg",
                "drawable",
                context.packageName
            )
        )!!

        textColor = 0xFF123456.toInt()
        accentColor = 0xFF123456.toInt()
        baseColor = 0xFFCBCBD2.toInt()
        // Added to the text size in onMeasure to give the strip its preferred height.
        extraHeight = (5.7f * displayMetrics.density).toInt()
    }

    fun setService(ime: KeyboardIME?) {
        service = ime
    }

    fun setCandidates(list: List<String?>?, force: Boolean, emphasiseFirst: Boolean) {
        // A null list leaves the shared empty list from clear() in place.
        clear()
        if (list != null) {
            candidates = ArrayList(list)
        }
        this.emphasiseFirst = emphasiseFirst
        scrollTo(0, 0)
        scrollTarget = 0
        draw(null)
        invalidate()
        requestLayout()
    }

    fun clear() {
        candidates = EMPTY_CANDIDATES
        touchX = -1
        selectedIndex = -1
        invalidate()
    }

    override fun computeHorizontalScrollRange(): Int {
        return contentWidth
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.let { super.onDraw(it) }
        contentWidth = 0

        val list = candidates ?: return
        if (lineBounds == null) {
            lineBounds = Rect(0, 0, 0, 0)
        }
        val rect = lineBounds!!

        // Baseline that centres the text vertically: height 100, textSize 50 and ascent -46 give
        // 25 + 46 = 71.
        val textY = ((height - paint.textSize) / 2 - paint.ascent()).toInt()

        var runningX = 0
        var drawIndex = 0

        // At most four candidates are laid out side by side.
        while (drawIndex < minOf(list.size, 4)) {
            val text = list[drawIndex]
            // The 190px padding is split evenly, since the text starts at runningX + 95: a 100px
            // word makes a 290px cell with 95px on each side.
            val textWidth = paint.measureText(text).toInt() + 190
            itemOffsets[drawIndex] = runningX
            itemWidths[drawIndex] = textWidth
            paint.color = baseColor

            // Adding scrollX converts the view-relative touch into content coordinates, matching
            // runningX.
            val touchPoint = touchX + scrollX
            if (touchPoint >= runningX && touchPoint < runningX + textWidth && !ignoreTouch) {
                if (canvas != null) {
                    canvas.translate(runningX.toFloat(), 0f)
                    highlight.setBounds(0, 12, textWidth, height)
                    highlight.draw(canvas)
                    canvas.translate(-runningX.toFloat(), 0f)
                }
                // Set only when the touch falls inside an item; otherwise the previous value
                // stays.
                selectedIndex = drawIndex
            }

            if (canvas != null) {
                when {
                    // Index 1 is emphasised normally and index 0 when emphasiseFirst is set; a
                    // non-emphasised index 0 keeps baseColor.
                    drawIndex == 1 && !emphasiseFirst || drawIndex == 0 && emphasiseFirst -> {
                        paint.isFakeBoldText = true
                        paint.color = accentColor
                    }
                    drawIndex != 0 -> paint.color = textColor
                }

                canvas.drawText(text, (runningX + 95).toFloat(), textY.toFloat(), paint)
                // Resets the colour so the separator is drawn in textColor whatever colour the
                // text used.
                paint.color = textColor

                val lineX = (runningX + textWidth).toFloat() + 0.5f
                canvas.drawLine(lineX, rect.top.toFloat(), lineX, (height + 10).toFloat(), paint)

                paint.isFakeBoldText = false
            }

            runningX += textWidth
            drawIndex++
        }

        contentWidth = runningX

        // Each step calls invalidate, so onDraw keeps calling animateScroll until scrollX reaches
        // the target.
        if (scrollTarget != scrollX) {
            animateScroll()
        }
    }

    // Moves 40px per frame toward the scroll target; relayouts once it is reached.
    private fun animateScroll() {
        var nextScroll: Int
        val currentScroll = scrollX

        // Steps are clamped to the target: from 0 toward 100 the positions are 40, 80, then 100,
        // which also triggers a relayout.
        if (scrollTarget > currentScroll) {
            nextScroll = 40 + currentScroll
            if (nextScroll >= scrollTarget) {
                nextScroll = scrollTarget
                requestLayout()
            }
        } else {
            nextScroll = currentScroll - 40
            if (nextScroll <= scrollTarget) {
                nextScroll = scrollTarget
                requestLayout()
            }
        }

        scrollTo(nextScroll, scrollY)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(50, widthMeasureSpec)
        val rect = Rect()
        highlight.getPadding(rect)
        // Preferred height is the text size plus extraHeight, limited by the parent's spec.
        val height = resolveSize(paint.textSize.toInt() + extraHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(me: MotionEvent): Boolean {
        val x = me.x.toInt()
        val y = me.y.toInt()
        touchX = x

        when (me.action) {
            MotionEvent.ACTION_DOWN -> {
                ignoreTouch = false
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // A move at or above the top edge drops the selection, but the following redraw
                // sets it again if touchX still lies inside an item.
                if (y <= 0 && selectedIndex >= 0) {
                    selectedIndex = -1
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                if (selectedIndex >= 0) {
                    // Passes the index among the drawn items, 0 to 3.
                    service?.pickSuggestion(selectedIndex)
                }
                selectedIndex = -1
                // With touchX back at -1, the next draw highlights nothing while scrollX is 0.
                clearTouch()
                requestLayout()
            }
        }

        // Consuming every event keeps the later MOVE and UP events of the gesture coming to this
        // view.
        return true
    }

    private fun clearTouch() {
        touchX = -1
        invalidate()
    }

    companion object {
        /**
         * Shared empty list that clear() assigns instead of null, so onDraw still runs its layout
         * and sets contentWidth to 0.
         */
        private val EMPTY_CANDIDATES: List<String?> = ArrayList()
    }
}
