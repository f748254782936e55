/*
 * Keeps the locally stored countries in step with the server. Two task builders exist: one posts
 * the id and revision of every stored country, and the other sends only a version date. Both
 * expect the same reply, a JSON array of entries that each carry an id, a status code and an
 * optional item. Their internal listeners apply these entries through delete, update and download.
 * updateCountries(Activity) queues the date-based builder on the application's DataUpdater with
 * execute false; the revision-based builder runs only when it is called directly. When offline, a
 * not-connected toast is shown and the listener is not called.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for updating country data from server
 *
 */
public class CountryUpdater {

    /**
     * Despite its name, this entry point queues updateCountriesDate with the logged-in user's
     * token. A JSONException while building the task is printed and nothing is queued.
     */
    public static void updateCountries(Activity activity, TaskListener listener) {
        DataUpdater dm = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            try {
                dm.addNetworkTask(updateCountriesDate(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), listener, false), activity.getString(R.string.updateCountries));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            NotConnectedToast.showNotConnected(activity);
    }

    /**
     * Update all countries
     *
     * @param token    session token
     * @param listener listener
     * @param execute  whether the task should be executed immediately
     * @return attempted task
     * @throws JSONException
     */
    public static NetworkTask updateCountries(String token, TaskListener listener, boolean execute) throws JSONException {
        // With a null token no request is built and null is returned.
        if (token != null) {
            JSONObject jsonParams = new JSONObject();
            JSONArray countryArray = new JSONArray();
            // When getAllCountries returns null the body is {"itm":[]}. Otherwise each stored
            // country becomes an {"id", "rev"} object in that array.
            if (LovciVrcholu.getDatabaseHelper().getAllCountries() != null) {
                List<Country> countries = LovciVrcholu.getDatabaseHelper().getAllCountries();
                for (Country country : countries) {
                    JSONObject jsonCountry = new JSONObject();
                    jsonCountry.put("id", country.getId());
                    jsonCountry.put("rev", country.getRev());
                    countryArray.put(jsonCountry);
                }
            }
            jsonParams.put("itm", countryArray);
            ArrayList<Pair> headerList = new ArrayList<>();
            headerList.add(new Pair<>("lng", Tools.getUserLanguageCodeCode()));
            // The JSON text is sent as the POST body, with the language code as the only pair.
            NetworkTask countriesSync = new NetworkTask(null, RequestMethod.POST, "/countriesUpdate", headerList, jsonParams.toString());
            // Applies the reply on status 200, and other statuses change nothing in the database.
            countriesSync.addTaskListener(new TaskListener() {

                @Override
                public void threadComplete(Runnable r, int what, int status, String msg, String filename, Object data) {
                    if (status == 200) {
                        try {
                            JSONArray updateData = new JSONArray(msg);
                            // After each entry a progress message of floor(i / length * 100)
                            // percent is posted: for 5 entries that is 0%, 20%, 40%, 60% and 80%.
                            for (int i = 0; i < updateData.length(); i++) {
                                JSONObject upDatum = updateData.getJSONObject(i);
                                int id = upDatum.getInt("id");
                                int updateStatus = upDatum.getInt("status");
                                JSONObject item = null;
                                // The item is read only when present. Deletion uses just the id,
                                // and update or download receive null when the item is absent.
                                if (upDatum.has("item"))
                                    item = upDatum.getJSONObject("item");
                                // Status 1 deletes the row, 2 updates an existing row and 3
                                // inserts a new row built from the item. Any other code is skipped
                                // but still counts toward progress.
                                switch (updateStatus) {
                                    case 1:
                                        delete(id);
                                        break;
                                    case 2:
                                        update(id, item);
                                        break;
                                    case 3:
                                        download(id, item);
                                        break;
                                    default:
                                        break;
                                }
                                ((NetworkTask) r).notifyTaskMessage((int) ((float) (i) / (float) (updateData.length()) * 100f) + "%");
                            }
                        } catch (JSONException e) {
                            // A malformed entry stops the loop, and entries already applied stay
                            // in the database.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void taskMessage(Runnable r, String msg) {
                }
            });
            // The caller's listener is added after the listener that applies the reply, on the
            // same task.
            if (listener != null)
                countriesSync.addTaskListener(listener);
            if (execute)
                countriesSync.execute();
            return countriesSync;
        } else
            return null;
    }

    /**
     * Download countries after selected date
     *
     * @param token    session token
     * @param listener listener
     * @param execute  whether the task should be executed immediately
     * @return attempted task
     * @throws JSONException
     */
    public static NetworkTask updateCountriesDate(String token, TaskListener listener, boolean execute) throws JSONException {
        if (token != null) {
            // The cut-off is the newest stored country version date minus 86,400,000
            // (24·60·60·1000, one day in milliseconds), so changes from up to a day before it are
            // requested again. For example, a stored maximum of 1,000,000,000 sends 913,600,000.
            long lastDate = LovciVrcholu.getDatabaseHelper().getCountryMaxVersionDate() - (24 * 60 * 60 * 1000);
            ArrayList<Pair> headerList = new ArrayList<>();
            headerList.add(new Pair<>("lng", Tools.getUserLanguageCodeCode()));
            headerList.add(new Pair<>("versionDate", lastDate + ""));
            // This POST has no body: the cut-off travels as the "versionDate" pair together with
            // the language code.
            NetworkTask countriesSync = new NetworkTask(null, RequestMethod.POST, "/countriesUpdateDate", headerList, null);
            // The reply is handled exactly as in updateCountries: 1 deletes, 2 updates, 3 inserts,
            // other codes are skipped, and progress is posted per entry.
            countriesSync.addTaskListener(new TaskListener() {

                @Override
                public void threadComplete(Runnable r, int what, int status, String msg, String filename, Object data) {
                    if (status == 200) {
                        try {
                            JSONArray updateData = new JSONArray(msg);
                            for (int i = 0; i < updateData.length(); i++) {
                                JSONObject upDatum = updateData.getJSONObject(i);
                                int id = upDatum.getInt("id");
                                int updateStatus = upDatum.getInt("status");
                                JSONObject item = null;
                                if (upDatum.has("item"))
                                    item = upDatum.getJSONObject("item");
                                switch (updateStatus) {
                                    case 1:
                                        delete(id);
                                        break;
                                    case 2:
                                        update(id, item);
                                        break;
                                    case 3:
                                        download(id, item);
                                        break;
                                    default:
                                        break;
                                }
                                ((NetworkTask) r).notifyTaskMessage((int) ((float) (i) / (float) (updateData.length()) * 100f) + "%");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void taskMessage(Runnable r, String msg) {
                }
            });
            if (listener != null)
                countriesSync.addTaskListener(listener);
            if (execute)
                countriesSync.execute();
            return countriesSync;
        } else
            return null;
    }

    /**
     * Builds a Country from the item through Country.fromJson and inserts it, so the stored values
     * come from the JSON.
     */
    public static void download(int id, JSONObject json) throws JSONException {
        Country country = Country.fromJson(json);
        LovciVrcholu.getDatabaseHelper().insertCountry(country);
    }

    /**
     * Rebuilds the Country from the item and passes it to updateCountry, which replaces the stored
     * values with the server's.
     */
    public static void update(int id, JSONObject json) throws JSONException {
        Country country = Country.fromJson(json);
        LovciVrcholu.getDatabaseHelper().updateCountry(country);
    }

    /**
     * Removes the stored country with the given id, using only the id from the reply entry.
     */
    public static void delete(int id) {
        LovciVrcholu.getDatabaseHelper().deleteCountry(id);
    }
}
