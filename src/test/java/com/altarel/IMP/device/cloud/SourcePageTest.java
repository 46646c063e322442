package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 2: a sync page brings the server's items, and a later delta only what changed. Items need a
 * file name and size (or a source id): the library's global id is derived from them. */
@RunWith(RobolectricTestRunner.class)
public class SourcePageTest {

    private CloudDevice device;
    private ExternalLinkRequest media;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        CloudStandIn.addMedia("ann@example.com", new JSONObject("{\"type\":\"video\",\"media_type\":\"video\",\"title\":\"Beach\",\"file_name\":\"beach.mp4\",\"file_size\":2048}"));
        CloudStandIn.addMedia("ann@example.com", new JSONObject("{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Dog\",\"file_name\":\"dog.jpg\",\"file_size\":2048}"));
        ExternalLinkRequest session = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8);
        // Status 200 means the session's token is set for the media requests that follow.
        assertEquals(200, session.login(new User("ann@example.com", "secret", "", "", "ann@example.com", true), null));
        // Made directly, not through DeviceManager; titles uses it as each page's owner and passes
        // its id to the fetch.
        device = new CloudDevice(RuntimeEnvironment.getApplication());
        media = new ExternalLinkRequest(CloudEnvironment.getInstance().getMediaHost(), "/v2", 8);
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    private Set<String> titles(String query) {
        // A new page per call, so its changes hold the items of one response only.
        SourcePage page = new SourcePage(device, 0, true);
        page.parseEntity(media.fetchEntity(HttpClientBase.RequestType.MEDIA_INFO, query, device.getId()));
        Set<String> titles = new HashSet<String>();
        for (MediaItem item : page.getChanges().items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void fullPageThenDelta() throws Exception {
        assertEquals(new HashSet<String>(java.util.Arrays.asList("Beach", "Dog")), titles("?status=active&results=my_media"));

        // The new item's mod_date minus 1 puts since just before it: a mod_date of 1000 gives
        // since=999, and the item falls inside the delta.
        long since = CloudStandIn.media(CloudStandIn.addMedia("ann@example.com",
                new JSONObject("{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Cat\",\"file_name\":\"cat.jpg\",\"file_size\":2048}"))).getLong("mod_date") - 1;
        // The delta asks for active and deleted items changed after since; Beach and Dog, added
        // earlier, must not come back.
        Set<String> delta = titles("?status=active,deleted&since=" + since);
        assertEquals(1, delta.size());
        assertTrue(delta.contains("Cat"));
    }
}
