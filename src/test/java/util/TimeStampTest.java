/*
 * Checks TimeStamp.isCacheDateValid against the allowance {0, 0, 1}: a CachedUrl stamped with
 * getFormattedDate passes, while one whose first convertDate field is one lower fails.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralranex.fuelfinder_lib.domainobjects.CachedUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeStampTest {

    @Test
    public void aCachedEntryIsValidUntilItIsOlderThanItsAllowance() {
        CachedUrl fresh = new CachedUrl();
        fresh.setTimeStamp(TimeStamp.getFormattedDate());
        assertTrue(TimeStamp.isCacheDateValid(fresh, new int[] {0, 0, 1}));

        // convertDate works both ways: it splits the formatted date into ints, and its int-array
        // form turns them back into the value setTimeStamp takes.
        int[] now = TimeStamp.convertDate(TimeStamp.getFormattedDate());
        CachedUrl old = new CachedUrl();
        old.setTimeStamp(TimeStamp.convertDate(new int[] {now[0] - 1, now[1], now[2]}));
        assertFalse(TimeStamp.isCacheDateValid(old, new int[] {0, 0, 1}));
    }
}
