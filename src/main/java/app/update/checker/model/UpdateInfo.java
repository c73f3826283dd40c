/*
 * Parsed form of the update server's JSON reply, keeping only the URL, version code and name,
 * force flag and URL type. fromJson reads every expected key, but several setters discard their
 * value, so those keys matter only in that a missing required one stops parsing. UrlType maps the
 * server's string to one of the three actions the manager dispatches on.
 */
package app.update.checker.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {

    private String url;
    private int versionCode;
    private String versionName;
    private boolean forceUpdate;
    private UrlType urlType;

    /**
     * getString, getBoolean and getInt throw on an absent or mistyped key, which ends parsing at
     * that key. The object is still returned, with earlier fields set and later ones left at their
     * defaults. For example, a reply missing autoUpdate leaves forceUpdate false, urlType null and
     * versionCode 0.
     */
    public static UpdateInfo fromJson(final String updateInfoJson) {
        UpdateInfo updateInfo = new UpdateInfo();
        try {
            JSONObject object = new JSONObject(updateInfoJson);
            updateInfo.setId(object.getString("_id"));
            updateInfo.setName(object.getString("name"));
            // The opt calls never throw: a missing key gives false, 0 or an empty string, so url
            // becomes "" rather than null.
            updateInfo.setActivated(object.optBoolean("activated"));
            updateInfo.setAutoUpdate(object.getBoolean("autoUpdate"));
            updateInfo.setForceUpdate(object.getBoolean("forceUpdate"));
            updateInfo.setIdentifier(object.getString("identifier"));
            updateInfo.setMaxOsVersion(object.optInt("maxOSVersion"));
            updateInfo.setMinOsVersion(object.optInt("minOSVersion"));
            updateInfo.setUrl(object.optString("url"));
            updateInfo.setUrlType(UrlType.fromValue(object.getString("urlType")));
            updateInfo.setVersionCode(object.getInt("versionCode"));
            updateInfo.setVersionName(object.getString("versionName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateInfo;
    }

    /**
     * The setters from here through setName accept their value and drop it, since no field stores
     * it.
     */
    public void setId(String id) {
    }

    public void setActivated(boolean activated) {
    }

    public void setAutoUpdate(boolean autoUpdate) {
    }

    public void setMaxOsVersion(int maxOsVersion) {
    }

    public void setMinOsVersion(int minOsVersion) {
    }

    public void setIdentifier(String identifier) {
    }

    public void setName(String name) {
    }

    public void setUrlType(UrlType urlType) {
        this.urlType = urlType;
    }

    public UrlType getUrlType() {
        return urlType;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUrl() {
        return url;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }


    public enum UrlType {
        LINK("link"),
        BINARY_DOWNLOAD("binaryDownload"),
        APP_STORE("appStore");

        /**
         * Only the exact strings link and binaryDownload are recognized. Anything else, including
         * appStore or an unknown or differently cased value, becomes APP_STORE.
         */
        public static UrlType fromValue(final String value) {
            switch (value) {
                case "link":
                    return LINK;
                case "binaryDownload":
                    return BINARY_DOWNLOAD;
                default:
                    return APP_STORE;
            }
        }

        /**
         * The string argument is not stored, because fromValue matches literals instead.
         */
        UrlType(String urlType) {
        }
    }
}
