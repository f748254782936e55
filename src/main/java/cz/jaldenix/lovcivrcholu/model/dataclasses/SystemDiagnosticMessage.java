/*
 * Gathers a snapshot of app state in one object: permission values, network and mode flags,
 * pending photo, rating and check-in lists, and a free message. Its only methods turn it into JSON
 * and back with Gson. It has no table annotations. toJsonString serializes the elements of the
 * nested lists field by field and skips null fields.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class SystemDiagnosticMessage {
    public int READ_PHONE_STATE;
    public int ACCESS_COARSE_LOCATION;
    public int ACCESS_MEDIA_LOCATION;
    public int ACCESS_FINE_LOCATION;
    public List<Image> photo_items;
    public List<Rating> rating_items;
    public List<CheckInPoint> cip_items;
    public String READ_PHONE_STATE_DATE;
    public String networkType;
    public boolean offlineMode;
    public boolean tileZoomMode;
    public boolean notifyNearPeak;
    public boolean experimentalFunctions;
    public boolean guideShown;
    public boolean isNetworkOK;
    public boolean isNetworkSpeedOk;
    public boolean isOnline;
    public boolean isSystemInDarkMode;
    public String message;
    public boolean isEmulator;

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public static SystemDiagnosticMessage fromJson(JSONObject obj) {
        return new Gson().fromJson(obj.toString(), SystemDiagnosticMessage.class);
    }
}
