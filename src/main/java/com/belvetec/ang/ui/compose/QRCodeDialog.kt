/*
 * Shows a QR bitmap in a dialog, and holds the composition local that tells composables whether
 * the dark theme is drawn.
 */
package com.belvetec.ang.ui.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

// Whether the app draws its dark theme; the activity provides it.
val LocalDarkTheme = compositionLocalOf { false }

/**
 * The bitmap is drawn as a fixed 256 dp square whatever its pixel size. An outside tap and the
 * close button both call onDismiss, so the caller owns whether the dialog shows.
 */
@Composable
fun QRCodeDialog(bitmap: Bitmap, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    text = { Image(bitmap.asImageBitmap(), "QR-код", Modifier.size(256.dp)) },
    confirmButton = { TextButton(onDismiss) { Text("Закрыть") } },
)
