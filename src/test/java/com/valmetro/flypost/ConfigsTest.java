/*
 * Unit tests for three Configs helpers: relative-time text, compact formatting of large counts,
 * and bitmap scaling.
 */
package com.valmetro.flypost;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;

import java.util.Date;

public class ConfigsTest extends AppTest {

    static String ago(long millis) {
        return Configs.timeAgoSinceDate(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void timeAgoUsesTheLargestWholeUnit() {
        // 5 minutes 2 seconds reads as minutes.
        assertEquals("5 minutes ago", ago(5 * 60000 + 2000));
        // 3 h 59 min still gives "3 hours", so the helper truncates rather than rounds; 50 h
        // likewise gives 2 days.
        assertEquals("3 hours ago", ago((3 * 60 + 59) * 60000L));
        assertEquals("2 days ago", ago(50 * 3600000L));
        // A null date yields an empty string.
        assertEquals("", Configs.timeAgoSinceDate(null));
    }

    @Test
    public void roundThousandsIntoKKeepsOneDecimalAndSuffix() {
        assertEquals("999", Configs.roundThousandsIntoK(999));
        assertEquals("1.5k", Configs.roundThousandsIntoK(1500));
        assertEquals("1.2M", Configs.roundThousandsIntoK(1234567));
        // Exactly one billion keeps its ".0".
        assertEquals("1.0B", Configs.roundThousandsIntoK(1000000000L));
    }

    static String scaled(int maxSize, int width, int height) {
        Bitmap bitmap = Configs.scaleBitmapToMaxSize(maxSize, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void scaleBitmapFitsLongerSideAndKeepsRatio() {
        // The longer side is set to maxSize and the other keeps the ratio: 800x600 at 400 becomes
        // 400x300.
        assertEquals("400x300", scaled(400, 800, 600));
        assertEquals("300x500", scaled(500, 600, 1000));
        // Smaller images are enlarged too: 50x50 at 600 becomes 600x600.
        assertEquals("600x600", scaled(600, 50, 50));
    }
}
