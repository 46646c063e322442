// Stand-in for the old Cast SDK's com.google.cast.MessageStream: a namespaced JSON message channel
// to a receiver; sending needs the stream to be attached to an application channel.
package com.google.cast;

import org.json.JSONObject;

import java.io.IOException;

public abstract class MessageStream {
    private final String namespace;
    ApplicationChannel channel;

    protected MessageStream(String namespace) {
        this.namespace = namespace;
    }

    public final String getNamespace() {
        return namespace;
    }

    protected final void sendMessage(JSONObject message) throws IOException {
        if (channel == null) {
            throw new IOException("Message stream " + namespace + " is not attached to a channel");
        }
        channel.send(namespace, message);
    }

    protected abstract void onMessageReceived(JSONObject message);
}
