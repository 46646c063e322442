/*
 * Plain mutable holder for session parameters such as ports, rates, counters, names and host.
 * Fields default to 0, empty strings, or 90000 for both rates.
 */
package unnamed;

class SessionConfig {
    int port = 0;
    int rtcpPort = 0;
    int clockRate = 90000;
    String payloadName = "";
    int channels = 0;
    String encodingName = "";
    int packetCount = 0;
    int byteCount = 0;
    int audioRate = 90000;
    int version = 1;
    int sequence = 0;
    int timestamp = 0;
    String sessionName = "";
    int flags = 0;
    String host = "";
}
