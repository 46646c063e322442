/*
 * Parses one uploaded-videos response away from the request thread and reports the result to the
 * listener held by its callback. Each run makes exactly one onUploadedVideos call. It passes the
 * parsed videos on success. It passes null when the response, its graph object or its data
 * property is missing, or when the data fails to parse.
 */
package unnamed;

import com.facebook.Response;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class UploadedVideosResponseTask implements Runnable
{
    //
    // Members
    //
    final UploadedVideosCallback2 callback;
    final Response response;

    //
    // 'Structors
    //
    UploadedVideosResponseTask(UploadedVideosCallback2 callback, Response response)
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
                    // The data property's string form goes to parseVideos, which needs JSON array
                    // text.
                    final String responseJson = graphObject.getProperty("data").toString();
                    List<UploadedVideo> uploadedVideos = new ArrayList<UploadedVideo>();
                    try
                    {
                        // The empty list is replaced by the parser's result. The listener can
                        // still get null when the data array is empty, or an empty list when every
                        // video was skipped.
                        uploadedVideos = FacebookVideoParser.getInstance().parseVideos(responseJson);
                    }
                    catch (final JSONException jex)
                    {
                        callback.listener.onUploadedVideos(null);
                        return;
                    }

                    callback.listener.onUploadedVideos(uploadedVideos);
                }
                else
                {
                    // something went wrong; no "data"; sent back an empty response
                    callback.listener.onUploadedVideos(null);
                }
            }
            else
            {
                // something went wrong; no graph object; sent back an empty response
                callback.listener.onUploadedVideos(null);
            }
        }
        else
        {
            // something went wrong; sent back an empty response
            callback.listener.onUploadedVideos(null);
        }
    }
}
