package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The feedback page that settings push: blank text is refused and nothing is sent on; typed
 * text reaches the callback (which submits the ticket) trimmed.
 */
@RunWith(RobolectricTestRunner.class)
public class TextInputCallbackPageTest {

    @Test
    public void blankFeedbackIsRefusedAndTextIsHandedOn() {
        final Result<?>[] received = new Result<?>[1];
        TextInputCallbackPage page = new TextInputCallbackPage();
        page.setCallback(new DequeItem<Result<String>>() {
            @Override
            public void onResult(Result<String> result) {
                received[0] = result;
            }
        });

        assertFalse(page.submit("   "));
        assertNull(received[0]);

        assertTrue(page.submit("  The albums page is great \n"));
        assertTrue(received[0].success());
        assertEquals("The albums page is great", received[0].data());
    }
}
