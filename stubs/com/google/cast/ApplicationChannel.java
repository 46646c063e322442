// Stand-in for the old Cast SDK's com.google.cast.ApplicationChannel: the connection of a running
// session that message streams are attached to. No receiver answers here: a message fails.
package com.google.cast;

import org.json.JSONObject;

import java.io.IOException;

public final class ApplicationChannel {
    ApplicationChannel() {
    }

    public void attachMessageStream(MessageStream stream) {
        stream.channel = this;
    }

    void send(String namespace, JSONObject message) throws IOException {
        throw new IOException("No receiver is connected");
    }
}
