/*
 * Handles vertical dragging of a floating icon and keeps its offset within the container. run
 * suspends inside a pointer-input scope and forwards each drag delta to DragHandler, which updates
 * the shared offsetY state. The offset is measured from the container's centre.
 */
package com.ic.ok222_068a

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 悬浮图标的竖直拖动处理，偏移量限制在容器范围内
 */
class FloatingIconOffsetCoroutine(
    val iconHeightPx : Int
    , val containerHeightPx : MutableState<Float>
    , val offsetY : MutableState<Float>
) {

    object DragHandler {
        fun updateFloatingIconOffset(iconHeightPx : Int, containerHeightPx : MutableState<Float>, offsetY : MutableState<Float>, change : PointerInputChange, dragAmount : Float ) {
            // Consuming the change keeps the same drag from also reaching parent gesture handlers.
            change.consume()
            // The limit is half the free space. For example, a 1000 px container and a 200 px icon
            // give a range of -400..400, so an offset of 350 dragged by +100 stops at 400.
            var limit = ( containerHeightPx.value - iconHeightPx ) / 2.0f
            // When the icon is taller than its container, the icon stays pinned at the centre.
            if ( limit < 0.0f ) {
                limit = 0.0f
            }
            offsetY.value = (offsetY.value + dragAmount).coerceIn(-limit, limit)
        }
    }

    suspend fun run(pointerInputScope : PointerInputScope) {
        pointerInputScope.detectVerticalDragGestures { change, dragAmount ->
            DragHandler.updateFloatingIconOffset(iconHeightPx, containerHeightPx, offsetY, change, dragAmount)
        }
    }
}
