/*
 * Runs a tap-the-target arena in Compose, with the whole game held in one GameState value that is
 * only ever replaced, never changed in place. A ~16 ms loop moves targets sideways and bounces
 * them at the screen edges, and a second loop adds a new target every 800 ms while there are fewer
 * than five. Tapping a target removes it by id and adds one to the hit counter. The background
 * Canvas measures the screen while drawing and writes the size back into state, which restarts
 * both loops with the new bounds.
 */
package com.example.flingit.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun GameArenaScreen() {
    var gameState by remember { mutableStateOf(GameState()) }
    var isPaused by remember { mutableStateOf(false) }
    // Placeholder sizes used until the first Canvas draw writes the measured ones.
    var screenHeight by remember { mutableStateOf(2000f) }
    var screenWidth by remember { mutableStateOf(1000f) }

    val infiniteTransition = rememberInfiniteTransition(label = "bg")
    // Runs 0 to -200 over 20 s and then jumps back to 0, so the clouds drift left and snap back
    // once per cycle.
    val backgroundOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = -200f,
        animationSpec = infiniteRepeatable(tween(20000, easing = LinearEasing), RepeatMode.Restart),
        label = "bgOffset"
    )
    // Goes 0 to 1 over 3 s and back again, so the animals swing back and forth instead of jumping.
    val animalAnim by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Reverse),
        label = "animalAnim"
    )

    // Keyed on isPaused and screenWidth, so pausing or a new width cancels this loop and starts a
    // new one. Each pass reads the current gameState through the delegate, so it always moves the
    // latest targets.
    LaunchedEffect(isPaused, screenWidth) {
        while (true) {
            if (!isPaused) {
                gameState = updateGameState(gameState, screenWidth)
            }
            delay(16) // ~60 FPS
        }
    }

    // The keys include the target count, so every spawn or hit restarts this effect and the 800 ms
    // wait starts again. The size check caps this loop at five targets.
    LaunchedEffect(isPaused, gameState.targets.size, screenHeight) {
        while (true) {
            delay(800)
            if (!isPaused && gameState.targets.size < 5) {
                val newTarget = generateRandomTarget(screenHeight, screenWidth)
                gameState = gameState.copy(targets = gameState.targets + newTarget)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFB2DFDB))
    ) {
        // Parallax background and animated animals
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The sizes are written into state while drawing. The height leaves out the targets'
            // 80 dp top and bottom padding, as a target's y is measured inside it.
            screenHeight = size.height - 160.dp.toPx()
            screenWidth = size.width
            drawParallaxBackground(this, backgroundOffset)
            drawAnimatedAnimals(this, animalAnim)
        }

        // Targets
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 80.dp, bottom = 80.dp)
        ) {
            // Each target's callback filters by id, so a second tap on a target already removed
            // leaves the list unchanged, though it still adds one to the count.
            gameState.targets.forEach { target ->
                TargetComposable(
                    target = target,
                    onTargetHit = { hitTarget ->
                        gameState = gameState.copy(
                            targetsHit = gameState.targetsHit + 1,
                            targets = gameState.targets.filter { it.id != hitTarget.id }
                        )
                    }
                )
            }
        }

        // Score and Controls
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Matches the 48 dp pause button on the right, so SpaceBetween keeps the score card
            // centred.
            Spacer(modifier = Modifier.width(48.dp))
            Card(
                colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f)),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Total: ${gameState.targetsHit}", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(12.dp))
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Flipping isPaused is also a key change that restarts both effects.
                IconButton(
                    onClick = { isPaused = !isPaused },
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.9f))
                ) {
                    Icon(imageVector = if (isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause, contentDescription = if (isPaused) "Resume" else "Pause", tint = Color.Black)
                }
            }
        }
    }
}

/**
 * Moves each target by speed × direction pixels per tick and flips direction when x reaches 0 or
 * screenWidth, clamping x back onto that edge. For example, a target spawned at -60 with speed 3
 * moving right gives -57, which is ≤ 0, so it is clamped to 0 with direction -1. On the next tick
 * 0 - 3 flips it back to +1 at 0, and from there it moves right.
 */
private fun updateGameState(gameState: GameState, screenWidth: Float = 1000f): GameState {
    val updatedTargets = gameState.targets.map { target ->
        var newX = target.position.x + (target.speed * target.direction)
        var newDirection = target.direction
        if (newX <= 0f || newX >= screenWidth) {
            newDirection *= -1f
            newX = newX.coerceIn(0f, screenWidth)
        }
        target.copy(
            position = Offset(newX, target.position.y),
            direction = newDirection
        )
    }.filter { target ->
        target.position.x > -100f && target.position.x < screenWidth + 100f
    }
    return gameState.copy(targets = updatedTargets)
}

/**
 * screenHeight here is the padded height, so y is measured from the top of the 80 dp-inset target
 * box.
 */
private fun generateRandomTarget(screenHeight: Float = 2000f, screenWidth: Float = 1000f): Target {
    val minY = 100f
    val maxY = screenHeight - 100f

    // Pick one of four height bands below maxY; fall back to the middle on tiny screens
    val yPos = if (maxY > minY) {
        // Picks one of four equal bands with the same chance. With screenHeight 1000, maxY is 900,
        // and the bands are 100–225, 225–450, 450–675 and 675–900.
        when (Random.nextInt(0, 4)) {
            0 -> Random.nextFloat() * (maxY * 0.25f - minY) + minY
            1 -> Random.nextFloat() * (maxY * 0.5f - maxY * 0.25f) + maxY * 0.25f
            2 -> Random.nextFloat() * (maxY * 0.75f - maxY * 0.5f) + maxY * 0.5f
            else -> Random.nextFloat() * (maxY - maxY * 0.75f) + maxY * 0.75f
        }
    } else {
        // Used when screenHeight is 200 or less, because then maxY is not above minY.
        screenHeight / 2
    }

    // The upper bound is exclusive, so sizes are 40–80 and points are 10–50.
    val size = Random.nextInt(40, 81).toFloat() // 40dp to 80dp
    val points = Random.nextInt(10, 51)
    val direction = if (Random.nextBoolean()) 1f else -1f
    // Gives a value from 2.0 up to, but not including, 5.1 px per tick. At 16 ms ticks, that is
    // about 125–320 px per second.
    val speed = Random.nextDouble(2.0, 5.1).toFloat() // px per frame

    // Start from left or right edge
    val startX = if (direction > 0) -60f else screenWidth + 60f

    // The start x is 60 px outside the edge the target moves away from, so it comes in from the
    // side it is heading away from.
    return Target(
        position = Offset(startX, yPos),
        size = size,
        points = points,
        direction = direction,
        speed = speed
    )
}

/**
 * Draws the sky, then the clouds, then the ground, so each later layer covers the earlier ones.
 */
private fun drawParallaxBackground(drawScope: DrawScope, offset: Float) {
    // Sky gradient
    drawScope.drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color(0xFFB2DFDB), Color(0xFF81D4FA))
        ),
        size = drawScope.size
    )
    // Clouds (parallax)
    drawScope.drawCircle(Color.White.copy(alpha = 0.7f), 60f, Offset(200f + offset, 180f))
    // Clouds move by 1, 0.7 and 0.5 times the offset. At -200 that is shifts of -200, -140 and
    // -100 px, which makes the nearer clouds look faster.
    drawScope.drawCircle(Color.White.copy(alpha = 0.6f), 40f, Offset(500f + offset * 0.7f, 120f))
    drawScope.drawCircle(Color.White.copy(alpha = 0.5f), 50f, Offset(800f + offset * 0.5f, 220f))
    // Ground
    drawScope.drawRect(
        color = Color(0xFF8BC34A),
        topLeft = Offset(0f, drawScope.size.height - 120f),
        size = Size(drawScope.size.width, 120f)
    )
    // Bushes sit on the 120 px ground band, with centres 60–80 px above the bottom.
    drawScope.drawCircle(Color(0xFF388E3C), 40f, Offset(100f, drawScope.size.height - 60f))
    drawScope.drawCircle(Color(0xFF388E3C), 30f, Offset(300f, drawScope.size.height - 80f))
    drawScope.drawCircle(Color(0xFF388E3C), 35f, Offset(600f, drawScope.size.height - 70f))
}

// Animals moving in the sky/ground
private fun drawAnimatedAnimals(drawScope: DrawScope, anim: Float) {
    // Bird (sky)
    val birdY = 180f + 18f * sin(2 * Math.PI * anim).toFloat()
    // The bird's y goes through one full sine period of ±18 px around 180 for each pass of anim
    // from 0 to 1. Its x slides between 120 and 320 as anim goes up and down.
    drawScope.drawCircle(Color(0xFF795548), 16f, Offset(120f + anim * 200f, birdY))
    // Butterfly (sky)
    val butterflyY = 260f + 12f * cos(2 * Math.PI * anim).toFloat()
    // The cosine starts at its peak, so the butterfly bobs out of step with the bird by a quarter
    // period.
    drawScope.drawCircle(Color(0xFFFF69B4), 10f, Offset(400f + anim * 120f, butterflyY))
    // Animal (ground)
    drawScope.drawOval(
        color = Color(0xFF8D6E63),
        topLeft = Offset(700f + anim * 60f, drawScope.size.height - 100f),
        size = Size(30f, 18f)
    )
}

/**
 * Places the target with its top-left corner at its pixel position, measured inside the padded
 * box. Its size is in dp, so at x = screenWidth the target sits just past the right edge.
 */
@Composable
private fun TargetComposable(target: Target, onTargetHit: (Target) -> Unit) {
    Box(
        modifier = Modifier
            .offset { 
                IntOffset(
                    target.position.x.roundToInt(),
                    target.position.y.roundToInt()
                )
            }
            .size(target.size.dp)
            .clickable { onTargetHit(target) }
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Draws three rings with radii of 1/2, 1/3 and 1/6 of the smaller side, each covering
            // the one before. For a 60 dp target, that is 30, 20 and 10 dp.
            drawCircle(
                color = Color.Red,
                radius = size.minDimension / 2,
                center = Offset(size.width / 2, size.height / 2)
            )
            drawCircle(
                color = Color.White,
                radius = size.minDimension / 3,
                center = Offset(size.width / 2, size.height / 2)
            )
            drawCircle(
                color = Color.Red,
                radius = size.minDimension / 6,
                center = Offset(size.width / 2, size.height / 2)
            )
        }
    }
}
