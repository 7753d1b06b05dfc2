/*
 * Brings the last focused window to the front at startup.
 */
package fleet.ship.desktop

import noria.windowManagement.api.WindowManager

suspend fun bringToFrontOnStart(windowManager: WindowManager) {
    bringToFrontLastFocusedWindow(windowManager)
}
