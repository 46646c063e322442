/*
 * Holds an RTSP message as its start line split into tokens, a header table with lower-cased
 * names, an optional body and an opaque user object. A response starts with the protocol token and
 * a status code, a request ends with the protocol token. Name lookups are lower-cased, so header
 * access is case-insensitive. Tagged KIND_AUDIO, unlike RtpPacket.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

class RtspMessage extends MediaKind {
    /**
     * Keys are always lower case; Hashtable rejects null values, so setHeader with a null value
     * throws.
     */
    Hashtable<String, String> headers;
    ArrayList<String> tokens;
    private Object userData;
    byte[] body;

    public RtspMessage() {
        super(KIND_AUDIO);

        this.tokens = new ArrayList<>();
        this.headers = new Hashtable<>();
        this.body = null;
        this.userData = null;
    }

    public String getHeader(String name) {
        //  取得头信息
        return this.headers != null ? this.headers.get(name.toLowerCase()) : null;
    }

    public String getUrl() {
        return getToken(1);
    }

    /**
     * Throws IndexOutOfBoundsException when the start line has fewer tokens.
     */
    public String getToken(int index) {
        return this.tokens.get(index);
    }

    public void setStatusLine(int errCode, String rtspValue) {
        //  状态行 状态码: 作用是指示客户端请求的执行情况, 状态信息: 状态码的简短文本描述
        this.tokens.clear();
        this.tokens.add("RTSP/1.0");
        this.tokens.add(Integer.toString(errCode));
        this.tokens.add(rtspValue);
    }

    public boolean copyHeader(String name, RtspMessage src) {
        String value = src.getHeader(name);
        if (value != null) {
            this.setHeader(name, value);
            return true;
        } else {
            return false;
        }
    }

    public boolean isRequest() {
        return this.getToken(2).startsWith("RTSP");
    }

    /**
     * Keeps Content-Length in step with the body; null removes the header.
     */
    public void setBody(byte[] body) {
        this.body = body;
        if (this.body != null) {
            this.setHeader("Content-Length", Integer.toString(this.body.length));
        } else {
            this.removeHeader("Content-Length");
        }
    }

    public void setUserData(Object data) {
        this.userData = data;
    }

    public void setSecondToken(String s) {
        // Replaces the URL of a request or the status code of a response; needs at least two
        // tokens.
        tokens.set(1, s);
    }

    public void setHeader(String name, String value) {
        this.headers.put(name.toLowerCase(), value);
    }

    /**
     * Tokens are copied and the header table cloned shallowly; the body array and user data are
     * shared.
     */
    public void copyFrom(RtspMessage oth) {
        this.tokens.clear();

        for (int i = 0; i < oth.tokens.size(); ++i) {
            this.tokens.add(oth.tokens.get(i));
        }

        this.headers = (Hashtable) oth.headers.clone();
        this.setBody(oth.body);
        this.setUserData(oth.userData);
    }

    public String getFirstLine() {
        return (this.tokens.get(0) + " ") + (this.tokens.get(1) + " ") + this.tokens.get(2);
    }

    public void removeHeader(String name) {
        this.headers.remove(name.toLowerCase());
    }

    public String getFirstToken() {
        return this.getToken(0);
    }

    public int getCSeq() {
        String val = this.getHeader("cseq");
        // -1 when absent; a non-numeric value throws NumberFormatException.
        return val != null ? Integer.parseInt(val) : -1;
    }

    public Object getUserData() {
        return this.userData;
    }

    public boolean isResponse() {
        return this.getToken(0).startsWith("RTSP");
    }

    public int getStatusCode() {
        return Integer.parseInt(this.getToken(1));
    }

    public boolean isSetupRequest() {
        // isRequest reads token 2, so the message needs three tokens.
        return this.isRequest() && this.getToken(0).equals("SETUP");
    }
}
