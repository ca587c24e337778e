/*
 * Plain value types for the game: a list of moving targets and a hit count, each target carrying
 * position, size, points and motion.
 */
package com.example.flingit.ui

import androidx.compose.ui.geometry.Offset
import java.util.UUID

data class GameState(
    val targets: List<Target> = emptyList(),
    val targetsHit: Int = 0
)

// Each new target gets its own id, which copies keep, so a hit removes only that target.
data class Target(
    val id: String = UUID.randomUUID().toString(),
    val position: Offset,
    val size: Float,
    val points: Int,
    val direction: Float,
    val speed: Float
)
