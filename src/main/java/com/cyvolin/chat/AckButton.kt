/*
 * Shows a text button labelled with a fixed acknowledgement text; clicking it runs the given
 * callback.
 */
package com.cyvolin.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun AckButton(ack: () -> Unit) {

   // Keyed on ack, so a new wrapper is built only when the callback changes, and onClick stays the
   // same object across recompositions.
   val onClick = remember(ack) { AckButtonAction(ack) }
    TextButton(
        onClick = onClick,
        content = { Text("知道了") }
    )
}
