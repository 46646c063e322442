package unnamed;

/**
 * The player-side source a proxied stream was reserved for. RtspProxy.reserveResource keeps it
 * with the session, and the HLS client hands it to the first playlist load only.
 */
interface StreamSource {
}
