/*
 * Models one linked external storage and converts it to and from the JSON that ExternalManager
 * keeps in app settings. fromJson fills only the keys present and returns null on any parse
 * failure. toJsonString writes only non-null fields and non-zero dates, so fields left out read
 * back as null or 0 again. Identity rests on the storage type alone, which matches
 * ExternalManager's one-storage-per-type map.
 */
package com.altarel.IMP.device.cloud.externalstorage;

import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalStorage {

    /**
     * Each type id is the value written under "type" in the JSON and the id that ExternalManager
     * matches against device ids.
     */
    public enum ExternalStorageType {
        UNKNOWN("ukn", "Unknown"),
        DROPBOX("DBX", "Dropbox"),
        VIVO("VV", "Vivo Sync"),
        VERIZON("VZW", "Verizon Cloud");

        private String typeId;
        private String fullName;

        private ExternalStorageType(String typeId, String fullName) {
            this.typeId = typeId;
            this.fullName = fullName;
        }

        public String getFullName() {
            return fullName;
        }

        public String getTypeId() {
            return typeId;
        }

        /**
         * Matching ignores case, so "dbx" gives DROPBOX. null or any unmatched id falls through to
         * UNKNOWN, never to null.
         */
        public static ExternalStorageType fromTypeId(String typeId) {
            if (DROPBOX.getTypeId().equalsIgnoreCase(typeId)) {
                return DROPBOX;
            } else if (VIVO.getTypeId().equalsIgnoreCase(typeId)) {
                return VIVO;
            } else if (VERIZON.getTypeId().equalsIgnoreCase(typeId)) {
                    return VERIZON;
            }
            return UNKNOWN;
        }
    }

    public enum StorageStatus {
        UNKNOWN,
        ACTIVE;

        /**
         * Compares against the enum names ignoring case, so "active" gives ACTIVE. null, empty or
         * unknown text gives UNKNOWN. toJsonString writes the enum name, so a saved status parses
         * back.
         */
        public static StorageStatus parse(String text) {
            if (IMPUtil.isNotEmpty(text)) {
                for (StorageStatus value : values()) {
                    if (text.equalsIgnoreCase(value.name())) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }
    /**
     * Type of the external storage
     */
    private ExternalStorageType type;

    /**
     * Id of the link user
     */
    private String userId;

    /**
     * First name of the link user
     */
    private String firstName;

    /**
     * Last name of the link user
     */
    private String lastName;

    /**
     * Email of the link user
     */
    private String email;

    /**
     * Null until set; fromJson leaves it null when "status" is absent.
     */
    private StorageStatus status;

    /**
     * Dates hold the raw longs from the JSON. 0 means unset and is not written by toJsonString.
     */
    private long addDate;

    private long modDate;

    private long lastSyncDate;

    private String phone;

    private long authTokenVerifiedDate;

    /**
     * Held exactly as passed to setAuthParams, not copied, and getAuthParams hands out that same
     * map.
     */
    private Map<String,String> authParams;

    /**
     * Every key is optional, and a missing one leaves its field null or 0. A present key of the
     * wrong kind, such as a non-numeric "add_date" or an "auth_params" that is not an object,
     * throws inside the try. That failure is logged with the whole input and returns null, so no
     * partly filled storage is ever returned.
     */
    public static ExternalStorage fromJson(JSONObject externalStorageObject) {
        if (externalStorageObject == null)
            return null;

        try {
            ExternalStorage result = new ExternalStorage();
            if (externalStorageObject.has("type")) {
                result.setType(ExternalStorageType.fromTypeId(externalStorageObject.getString("type")));
            }
            if (externalStorageObject.has("user_id")) {
                result.setUserId(externalStorageObject.getString("user_id"));
            }
            if (externalStorageObject.has("first_name")) {
                result.setFirstName(externalStorageObject.getString("first_name"));
            }
            if (externalStorageObject.has("last_name")) {
                result.setLastName(externalStorageObject.getString("last_name"));
            }
            if (externalStorageObject.has("email")) {
                result.setEmail(externalStorageObject.getString("email"));
            }
            if (externalStorageObject.has("status")) {
                result.setStatus(StorageStatus.parse(externalStorageObject.getString("status")));
            }
            if (externalStorageObject.has("add_date")) {
                result.setAddDate(externalStorageObject.getLong("add_date"));
            }
            if (externalStorageObject.has("mod_date")) {
                result.setModDate(externalStorageObject.getLong("mod_date"));
            }
            if (externalStorageObject.has("last_sync_date")) {
                result.setLastSyncDate(externalStorageObject.getLong("last_sync_date"));
            }
            if (externalStorageObject.has("phone")) {
                result.setPhone(externalStorageObject.getString("phone"));
            }
            if (externalStorageObject.has("auth_token_verified_date")) {
                result.setAuthTokenVerifiedDate(externalStorageObject.getLong("auth_token_verified_date"));
            }
            // Copies every auth_params entry into a fresh map, reading each value with getString.
            if (externalStorageObject.has("auth_params")) {
                Map<String, String>authParams = new HashMap<>();
                JSONObject authParamsJson = externalStorageObject.getJSONObject("auth_params");
                Iterator<String> keys = authParamsJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    authParams.put(key, authParamsJson.getString(key));
                }
                result.setAuthParams(authParams);
            }
            return result;
        } catch (Exception e) {
            Logger.error("RP-ExternalStorage", "Unable to parse ExternalStorage from JsonObject" +externalStorageObject);
        }

        return null;
    }

    public void setType(ExternalStorageType type) {
        this.type = type;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public ExternalStorageType getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Only type is compared, so two storages of the same type with different users are equal. The
     * exact-class check keeps subclasses unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ExternalStorage.class != o.getClass()) return false;
        ExternalStorage that = (ExternalStorage) o;
        return (type == that.type);
    }

    /**
     * Example: a storage with type DROPBOX, userId "u1" and every other field unset gives an
     * object holding only "type":"DBX" and "user_id":"u1". A JSONException returns null, which
     * saveStorages drops.
     */
    public String toJsonString() {
        try {
            JSONObject obj = new JSONObject();
            if (type != null) {
                obj.put("type", type.getTypeId());
            }
            if (userId != null) {
                obj.put("user_id", userId);
            }
            if (firstName != null) {
                obj.put("first_name", firstName);
            }
            if (lastName != null) {
                obj.put("last_name", lastName);
            }
            if (email != null) {
                obj.put("email", email);
            }
            if (status != null) {
                obj.put("status", status.toString());
            }
            if (addDate != 0) {
                obj.put("add_date", addDate);
            }
            if (modDate != 0) {
                obj.put("mod_date", modDate);
            }
            if (lastSyncDate != 0) {
                obj.put("last_sync_date", lastSyncDate);
            }
            if (phone != null) {
                obj.put("phone", phone);
            }
            if (authTokenVerifiedDate != 0) {
                obj.put("auth_token_verified_date", authTokenVerifiedDate);
            }
            // An empty map is left out just like a null one, so fromJson reads it back as null
            // rather than as an empty map.
            if (authParams != null && !authParams.isEmpty()) {
                JSONObject authParamsJson = new JSONObject();
                for (String key : authParams.keySet()) {
                    authParamsJson.put(key, authParams.get(key));
                }
                obj.put("auth_params", authParamsJson);
            }
            return obj.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Uses only the type, so it agrees with equals; a null type hashes to 0.
     */
    @Override
    public int hashCode() {
        return (type != null) ? type.hashCode() : 0;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLastSyncDate(long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public StorageStatus getStatus() {
        return status;
    }

    public void setModDate(long modDate) {
        this.modDate = modDate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStatus(StorageStatus status) {
        this.status = status;
    }

    public String getPhone() {
        return phone;
    }

    public void setAuthTokenVerifiedDate(long authTokenVerifiedDate) {
        this.authTokenVerifiedDate = authTokenVerifiedDate;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    public void setAuthParams(Map<String, String> authParams) {
        this.authParams = authParams;
    }

    public Map<String,String> getAuthParams() {
        return authParams;
    }
}
