/*
 * Opens one desktop window showing the game arena; closing it ends the application.
 */
package com.example.flingit

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.example.flingit.ui.GameArenaScreen

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Fling It") {
        GameArenaScreen()
    }
}
