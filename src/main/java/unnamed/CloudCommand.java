package unnamed;

/**
 * The kinds of request the older cloud clients send (CloudDevice2.performCloudRequest,
 * FileUrlFetcher, the download and upload transfers). The same set as HttpClientBase.RequestType
 * of the newer clients.
 */
public enum CloudCommand {
    PING,
    STATUS,
    MEDIA_INFO,
    NOTIFICATIONS,
    MEDIA_INFO_STATUS,
    UPDATE_METADATA,
    UPLOAD,
    UPLOAD_BY_CHUNK,
    DOWNLOAD,
    DOWNLOAD_CLOUD_MP4,
    PROGRESSIVE_DOWNLOAD,
    DOWNLOAD_PHOTO,
    CLOUD_MP4,
    CLOUD_HLS,
    CLOUD_HLS_PD,
    PC_HLS,
    CREATE_USER,
    LOGIN_USER,
    LOGIN_USER_FACEBOOK,
    LOGIN_USER_GOOGLE,
    LOGIN_USER_DROPBOX,
    LOGIN_USER_KDDI,
    LOGIN_USER_VIVO,
    LOGIN_USER_VERIZON,
    GET_USER_INFO,
    ADD_FOLDER,
    DELETE_ENTITY,
    GET_DEVICES
}
