/*
 * Drives the game arena screen under a held test clock, checking spawning, motion, hits, scoring
 * and pause. Each test advances virtual time with frames, reads target bounds from the semantics
 * tree and asserts on them. Every call to targets also checks that each target lies within the
 * window height. Setup turns off auto-advance and fixes density at 3, so nothing moves until a
 * test advances the clock, and pixel sizes stay predictable.
 */
package com.example.flingit.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.unit.Density
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class GameArenaScreenTest {
    @get:Rule
    val rule = createComposeRule()

    // Targets are the clickable nodes without a role; the pause button has Role.Button.
    private val isTarget = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)

    /**
     * The root's bounds stand for the window, so tests use its width and height as the play area.
     */
    private fun screen(): Rect = rule.onRoot().fetchSemanticsNode().boundsInRoot

    // Each target must lie within the window's height, where it can be hit.
    private fun targets(): List<Rect> {
        val height = screen().height
        return rule.onAllNodes(isTarget).fetchSemanticsNodes().map { it.boundsInRoot }
            .onEach { assertTrue("$it outside 0..$height", it.top >= 0f && it.bottom <= height) }
    }

    /**
     * With autoAdvance off, this is the only way frames run, so positions stay fixed between
     * reads.
     */
    private fun frames(ms: Long) = rule.mainClock.advanceTimeBy(ms)

    // With the clock held, a click shows at the next frame, and a tick made after that frame's
    // layout at the one after.
    private fun SemanticsNodeInteraction.click() = performClick().also { frames(32) }

    @Before
    fun start() {
        rule.mainClock.autoAdvance = false
        // A phone's density: the targets' 80 dp paddings are 240 px each.
        rule.setContent { CompositionLocalProvider(LocalDensity provides Density(3f)) { GameArenaScreen() } }
    }

    @Test
    fun targetsSpawnUpToFive() {
        var count = 0
        // Twelve steps of 800 ms, about 9.6 s in all, leave room for five spawns and then show
        // that the count stops growing.
        repeat(12) {
            frames(800)
            // Spawns are 800 ms apart, so each step adds one target at most.
            val now = targets().size
            assertTrue("$count then $now", now <= minOf(count + 1, 5))
            count = now
        }
        assertEquals(5, count)
    }

    @Test
    fun targetsMoveAndStayBetweenTheEdges() {
        frames(900)
        // The first target is read again 200 ms later, and a changed left edge shows horizontal
        // motion.
        val first = targets().first()
        frames(200)
        assertNotEquals(first.left, targets().first().left)
        // A 20 s run gives targets time to reach the sides, so the check also covers their turning
        // at the edges.
        frames(20_000)
        val width = screen().width
        targets().forEach { assertTrue("${it.left} outside 0..$width", it.left in 0f..width) }
    }

    @Test
    fun hitRemovesOneTargetAndCountsIt() {
        // Five seconds let several targets appear, then pausing freezes them so clicks land on
        // known bounds.
        frames(5_000)
        rule.onNodeWithContentDescription("Pause").click()
        val screen = screen()
        val before = targets()
        // Scans down x = 500 from y = 10 to 760 for a point no target covers; first throws if
        // every point is covered.
        val beside = (10..760 step 10).map { Offset(500f, it.toFloat()) }.first { p -> before.none { it.contains(p) } }
        rule.onRoot().performMouseInput { click(beside) }
        // A miss must leave every target in place and the total at zero.
        frames(32)
        assertEquals(before, targets())
        rule.onNodeWithText("Total: 0").assertExists()

        var left = before
        for (total in 1..2) {
            // A target turns at the right edge only once it has passed it, and a later target is
            // drawn over an earlier one.
            val index = left.indices.first { i ->
                screen.contains(left[i].center) && left.drop(i + 1).none { it.contains(left[i].center) }
            }
            // Node order is taken to match the order of left, so the index clicks the target that
            // was chosen by its bounds.
            rule.onAllNodes(isTarget)[index].click()
            rule.onNodeWithText("Total: $total").assertExists()
            // Dropping only that index means the other targets must keep their order and exact
            // bounds, since the clock is still held.
            left = left.filterIndexed { i, _ -> i != index }
            assertEquals(left, targets())
        }
    }

    @Test
    fun pauseFreezesAndResumeRestarts() {
        frames(2_000)
        rule.onNodeWithContentDescription("Pause").click()
        rule.onNodeWithContentDescription("Resume").assertExists()
        val paused = targets()
        // Three seconds pass while paused, and the list must match exactly: no spawn and no
        // motion.
        frames(3_000)
        assertEquals(paused, targets())
        rule.onNodeWithContentDescription("Resume").click()
        rule.onNodeWithContentDescription("Pause").assertExists()
        frames(1_000)
        val resumed = targets()
        // One second after resuming must add a target and move the oldest one, showing that the
        // loop restarted.
        assertTrue(resumed.size > paused.size)
        assertNotEquals(paused.first().left, resumed.first().left)
    }
}
