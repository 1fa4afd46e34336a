/*
 * Checks every generated binding of the app's notification, list-item and configure layouts under
 * Robolectric. The first test inflates each layout and asserts which parent each bound view sits
 * in, plus the configure screen's starting state. The second binds roots that lack views and
 * asserts the exact NullPointerException message naming the first missing id. Both use one
 * application context and one inflater, made per test instance.
 */
package com.evvotix.time4bus.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(context)

    @Test
    fun eachBindingInflatesItsLayoutAndHoldsItsViews() {
        // Each of these views must be a direct child of the root, not nested in an inner group.
        val assistant = NotificationAssistantBinding.inflate(inflater)
        listOf(assistant.imageViewNextStop, assistant.imageViewStopB, assistant.textViewLocation, assistant.textViewNext,
            assistant.textViewNextStop, assistant.textViewNextStopStatus, assistant.textViewStopTarget,
            assistant.textViewTargetTime).forEach { assertSame(assistant.root, it.parent) }

        NotificationAssistantNoDataBinding.inflate(inflater).let { assertSame(it.root, it.textViewNext.parent) }
        // Each inner list puts the root first; drop(1) then checks the other three views against
        // it, so the three end-of-travel layouts are held to the same shape.
        listOf(
            NotificationAssistantEndOfTravelBinding.inflate(inflater).let { listOf(it.root, it.imageView, it.textViewTitle, it.textViewDescription) },
            NotificationAssistantEndOfTravelHomeBinding.inflate(inflater).let { listOf(it.root, it.imageView, it.textViewTitle, it.textViewDescription) },
            NotificationAssistantEndOfTravelWorkBinding.inflate(inflater).let { listOf(it.root, it.imageView, it.textViewTitle, it.textViewDescription) },
        ).forEach { views -> views.drop(1).forEach { assertSame(views[0], it.parent) } }

        val line = RecyclerViewLineItemBinding.inflate(inflater)
        // Same object: this layout's root is itself the line container, so the binding returns one
        // view for both fields.
        assertSame(line.root, line.lineContainer)
        assertSame(line.root, line.lineIcon.parent)
        assertSame(line.root, line.lineName.parent)

        val stop = RecyclerViewStopItemBinding.inflate(inflater)
        // As with the line item, the root doubles as the container, and the other three views sit
        // directly in it.
        assertSame(stop.root, stop.container)
        listOf(stop.directionImage, stop.stopName, stop.stopDirection).forEach { assertSame(stop.root, it.parent) }

        val row = StopDeparturesListItemWidgetBinding.inflate(inflater)
        // The row's root is its background view; line, hour, overlay and icon are its direct
        // children.
        assertSame(row.root, row.listitemBackground)
        listOf(row.line, row.departureHour, row.listitemOverlay, row.vehicleImageView).forEach { assertSame(row.root, it.parent) }

        val configure = StopDeparturesWidgetConfigureBinding.inflate(inflater)
        listOf(configure.editTextSearchStop, configure.recyclerView, configure.constraintLayoutStop, configure.lines,
            configure.addWidgetButton).forEach { assertSame(configure.root, it.parent) }
        // The picked-stop panel is nested: image, name and direction live in constraintLayoutStop,
        // not in the root.
        listOf(configure.stopImage, configure.stopName, configure.directionName).forEach { assertSame(configure.constraintLayoutStop, it.parent) }
        // Fresh from inflation the panel is hidden and the add button disabled, the state the
        // configure screen starts in before a stop is chosen.
        assertEquals(View.GONE, configure.constraintLayoutStop.visibility)
        assertTrue(!configure.addWidgetButton.isEnabled)
    }

    @Test
    fun bindNamesTheFirstMissingId() {
        // The new layouts have no children, so each bind stops at the first id it checks; the
        // lambdas build a new root for every call.
        val relative = { RelativeLayout(context) }
        val constraint = { ConstraintLayout(context) }
        val firstMissing = listOf<Pair<() -> Any, String>>(
            { NotificationAssistantBinding.bind(relative()) } to "imageViewNextStop",
            { NotificationAssistantNoDataBinding.bind(relative()) } to "textViewNext",
            { NotificationAssistantEndOfTravelBinding.bind(relative()) } to "imageView",
            { NotificationAssistantEndOfTravelHomeBinding.bind(relative()) } to "imageView",
            { NotificationAssistantEndOfTravelWorkBinding.bind(relative()) } to "imageView",
            { RecyclerViewLineItemBinding.bind(constraint()) } to "lineIcon",
            { RecyclerViewStopItemBinding.bind(constraint()) } to "directionImage",
            { StopDeparturesListItemWidgetBinding.bind(relative()) } to "departureHour",
            { StopDeparturesWidgetConfigureBinding.bind(relative()) } to "addWidgetButton",
        )
        for ((bind, id) in firstMissing) {
            try {
                bind()
                fail("bind passed without $id")
            } catch (e: NullPointerException) {
                // The id is reported by its full resource name, package and type included.
                assertEquals("Missing required view with ID: com.evvotix.time4bus:id/$id", e.message)
            }
        }
        // With the earlier views there, the next one is named.
        val partial = NotificationAssistantBinding.inflate(inflater).root
        // Only this one view is removed; the error then names textViewLocation, which shows that
        // the views checked before it were found.
        partial.removeView(partial.findViewById(com.evvotix.time4bus.R.id.textViewLocation))
        try {
            NotificationAssistantBinding.bind(partial)
            fail("bind passed without textViewLocation")
        } catch (e: NullPointerException) {
            assertEquals("Missing required view with ID: com.evvotix.time4bus:id/textViewLocation", e.message)
        }
    }
}
