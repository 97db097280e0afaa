/*
 * Checks that SGUtil.GetImageQuality scores a flat 260 by 300 image 0, a striped one above 80 but
 * at most 100, and an empty buffer 3.
 */
package ValdaTor.FDxSDK.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SGUtilTest {

    @Test
    void scoresImagesFromZeroToHundred() {
        SGUtil util = new SGUtil();
        byte[] flat = new byte[260 * 300];
        Arrays.fill(flat, (byte) 200);
        assertEquals(0, util.GetImageQuality(260, 300, flat, 8));

        byte[] stripes = new byte[260 * 300];
        for (int i = 0; i < stripes.length; i++) {
            // Columns alternate in pairs along each row: columns 0 and 1 get 0, columns 2 and 3
            // get 255, and so on.
            stripes[i] = (byte) ((i % 260) / 2 % 2 == 0 ? 0 : 255);
        }
        long score = util.GetImageQuality(260, 300, stripes, 8);
        assertTrue(score > 80 && score <= 100, "score " + score);

        assertEquals(3, util.GetImageQuality(260, 300, new byte[0], 8));
    }
}
