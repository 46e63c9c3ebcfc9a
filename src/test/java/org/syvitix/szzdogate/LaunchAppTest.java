/*
 * Replays the browser example through LaunchApp: it types the stub server's page address, opens
 * it, takes a screenshot from the toolbar menu, and then checks that the image file was written.
 */
package org.syvitix.szzdogate;

import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import unnamed.SaveStorage;
import unnamed.StoragePaths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LaunchApp.PageWebView.class)
public class LaunchAppTest {
    @Test
    public void theReadmeBrowserExampleSavesAScreenshotThroughTheToolbarMenu() throws Exception {
        // Set just before the run and cleared in finally, so other tests in the same JVM never see
        // this script.
        System.setProperty("steps", "type:etWebAddress={server}/video/zgt.html;click:打开网址;click:截屏");
        try {
            new LaunchApp().run();
        } finally {
            System.clearProperty("steps");
        }
        // "001.jpg" in the "中国台" subfolder of the shared image folder is where this test expects
        // the screenshot to be saved.
        assertTrue(new File(SaveStorage.getSavePath(), StoragePaths.shareImageFolder + "中国台/001.jpg").isFile());
    }
}
