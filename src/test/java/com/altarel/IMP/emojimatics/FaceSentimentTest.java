package com.altarel.IMP.emojimatics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A face's emoji is chosen by its score, from the saddest for the lowest scores to the happiest for
 * the highest; the remove sticker is never chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceSentimentTest {

    @Test
    public void emojiIsChosenByScore() {
        List<Integer> emojis = FaceSentiment.getEmojiResourceIds();
        assertEquals(R.drawable.img_stickers_emoji_remove, (int) emojis.get(0));

        assertEquals((int) emojis.get(6), FaceSentiment.selectEmoji(-0.9f));
        assertEquals((int) emojis.get(5), FaceSentiment.selectEmoji(-0.5f));
        assertEquals((int) emojis.get(4), FaceSentiment.selectEmoji(0f));
        assertEquals((int) emojis.get(3), FaceSentiment.selectEmoji(0.3f));
        assertEquals((int) emojis.get(2), FaceSentiment.selectEmoji(0.5f));
        assertEquals((int) emojis.get(1), FaceSentiment.selectEmoji(0.95f));
        assertNotEquals((int) emojis.get(0), FaceSentiment.selectEmoji(Float.NaN));
    }
}
