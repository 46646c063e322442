/*
 * Checks that asking for a subtitle parse of a file that does not exist ends in an IOException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SamiParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test(expected = IOException.class)
    public void aSubtitleFileThatCannotBeOpenedFailsTheParse() throws Exception {
        // the video's subtitle track names a file that is gone
        File file = new File(dir.getRoot(), "holiday.en.smi");
        // Nothing was ever written at this path in the temporary folder, so either picking the
        // parser or the parse itself must end in the expected IOException.
        SubtitleHelper.createParser(file).parse(file, "UTF-8");
    }
}
