// Stand-in for the old Cast SDK's com.google.cast.MimeData: a response body and its type.
package com.google.cast;

public final class MimeData {
    private final byte[] data;
    private final String type;

    public MimeData(byte[] data, String type) {
        this.data = data;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

}
