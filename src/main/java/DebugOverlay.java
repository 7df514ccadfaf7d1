/*
 * Draws a debug overlay on each paint call. While Game.debugEnabled is set, it shows a frame-rate
 * figure and the free and total heap in kilobytes in orange on a black strip 20 pixels high across
 * the top. Below the strip, it prints the last message and error in red whenever either one is
 * set. The frame and timing fields keep their values between calls, so frames are only counted
 * while debugging is on.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Debug info module for on-screen drawing

final class DebugOverlay {

    // Draw all debug info
    static void paint(Graphics g) {
        final Font debugFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        Engine.setClip(0, 0, 240, 320);

        if (Game.debugEnabled) {
            frameCount++;
            final long currentTime = System.currentTimeMillis();
            if (currentTime - lastFpsTimeMillis > 1000) {
                // The figure is ten times frames per second. For example, 31 frames over 1020 ms
                // gives 310000 / 1020 = 303.
                fps = (frameCount * 10000) / (int) (currentTime - lastFpsTimeMillis);
                lastFpsTimeMillis = currentTime;
                frameCount = 0;
            }

            g.setColor(0);
            Engine.fillRect(0, 0, 120, 20);
            g.setFont(debugFont);
            g.setColor(0xFF8000);
            g.drawString("" + fps, 31, 0, 20);
        }

        if (Game.debugEnabled) {
            freeKb = Runtime.getRuntime().freeMemory() / 1024;
            totalKb = Runtime.getRuntime().totalMemory() / 1024;

            g.setColor(0);
            Engine.fillRect(120, 0, 240, 20);
            g.setFont(debugFont);
            g.setColor(0xFF8000);
            // Anchor 24 is TOP|RIGHT, so the text ends at the screen's right edge.
            g.drawString("" + freeKb + " / " + totalKb + " K", 240, 0, 24);
        }

        if (lastMessage != null || lastError != null) {
            g.setFont(debugFont);
            g.setColor(0xFF0000);
            g.drawString(lastMessage, 5, 20, 20);
            g.drawString("[" + lastError + "]", 5, 35, 20);
        }
    }

    private static Exception lastError;
    private static String lastMessage;
    private static int fps;
    private static int frameCount;
    private static long lastFpsTimeMillis;
    private static long freeKb;
    private static long totalKb;

}
