/*
 * Runs AssetsExtractor on the app's bundled files.zip under Robolectric. A full run must write the
 * files, end its progress at 100 and set the done marker. A stop after the first entry must leave
 * out the later file, the final 100 and the marker. Both tests record every reported percent in
 * one list.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetsExtractorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> percents = new ArrayList<>();

    /**
     * shouldStop turns true once any percent has been reported. UnzipHelper reports after the
     * first entry and polls before the next one, so exactly one entry is written.
     */
    private UnzipHelper.ProgressListener listener(boolean stopAfterFirstEntry) {
        return new UnzipHelper.ProgressListener() {
            @Override
            public void onProgress(int percent) {
                percents.add(percent);
            }

            @Override
            public boolean shouldStop() {
                return stopAfterFirstEntry && !percents.isEmpty();
            }
        };
    }

    @Test
    public void unpacksBundledDataOnceWithPercentUpTo100() throws Exception {
        assertFalse(AssetsExtractor.isAssetsExtracted(context));

        AssetsExtractor.extract(context, listener(false));

        File settings = new File(context.getFilesDir(), "config/settings.txt");
        assertEquals("language=en\nfullscreen=true\n",
                new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(context.getFilesDir(), "data/readme.txt").isFile());
        // The last percent must be 100 and the first must be lower, because reports during the
        // loop are capped at 99.
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertTrue(percents.get(0) < 100);
        assertTrue(AssetsExtractor.isAssetsExtracted(context));
    }

    @Test
    public void stopPartWayLeavesDataNotDone() throws Exception {
        AssetsExtractor.extract(context, listener(true));

        // Only config/settings.txt may exist, so it has to be the first entry of the bundled zip,
        // with data/readme.txt after it.
        assertTrue(new File(context.getFilesDir(), "config/settings.txt").isFile());
        assertFalse(new File(context.getFilesDir(), "data/readme.txt").exists());
        assertFalse(percents.contains(100));
        assertFalse(AssetsExtractor.isAssetsExtracted(context));
    }
}
