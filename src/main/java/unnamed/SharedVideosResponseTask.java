/*
 * Parses one stream-post response away from the request thread and reports the result to the
 * listener held by its callback. Each run makes exactly one onSharedVideos call. It passes the
 * parsed posts on success. It passes null when the response, its graph object or its data property
 * is missing, or when the data fails to parse.
 */
package unnamed;

import com.facebook.Response;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class SharedVideosResponseTask implements Runnable
{
    //
    // Members
    //
    final SharedVideosCallback2 callback;
    final Response response;

    //
    // 'Structors
    //
    SharedVideosResponseTask(SharedVideosCallback2 callback, Response response)
    {
        this.callback = callback;
        this.response = response;
    }

    //
    // Runnable
    //

    @Override
    public void run()
    {
        if (null != response)
        {
            final GraphObject graphObject = response.getGraphObject();
            if (null != graphObject)
            {
                if (null != graphObject.getProperty("data"))
                {
                    // The data property's string form goes to parsePosts, which needs JSON array
                    // text.
                    final String responseJson = graphObject.getProperty("data").toString();
                    List<StreamItem> sharedVideos = new ArrayList<StreamItem>();
                    try
                    {
                        // The empty list is replaced by the parser's result. The listener can
                        // still get null here when the data array is empty, or an empty list when
                        // every post was skipped.
                        sharedVideos = FacebookVideoParser.getInstance().parsePosts(responseJson);
                    }
                    catch (final JSONException jex)
                    {
                        callback.listener.onSharedVideos(null);
                        return;
                    }

                    callback.listener.onSharedVideos(sharedVideos);
                }
                else
                {
                    // something went wrong; no "data"; sent back an empty response
                    callback.listener.onSharedVideos(null);
                }
            }
            else
            {
                // something went wrong; no graph object; sent back an empty response
                callback.listener.onSharedVideos(null);
            }
        }
        else
        {
            // something went wrong; sent back an empty response
            callback.listener.onSharedVideos(null);
        }
    }
}
