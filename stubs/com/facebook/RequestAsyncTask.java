/*
 * Stand-in for the Facebook Android SDK 3.x (not served). Sign-in is a plain stand-in: a session
 * opens only when a test has called Session.setTestSignIn; Graph requests go over HTTP to the
 * Graph endpoint of the cloud stand-in (base URL in the system property "facebook.graph.url").
 */
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Runs requests off the main thread and calls their callbacks on it. */
public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {
    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    @Override
    protected List<Response> doInBackground(Void... params) {
        List<Response> responses = new ArrayList<Response>();
        for (Request request : requests) {
            responses.add(request.send());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<Response> responses) {
        for (Response response : responses) {
            response.getRequest().deliver(response);
        }
    }
}
