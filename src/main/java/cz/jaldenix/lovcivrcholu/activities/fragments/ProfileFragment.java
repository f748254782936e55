/*
 * Shows the logged user's profile and the app settings, and applies every change the user makes
 * there. Each onResume runs init, which reloads the logged user, looks up every view again,
 * restores the switch states from CommonSettings and reattaches the listeners. Switch listeners
 * write their setting as a "true"/"false" string. Theme and language changes restart the app
 * through SplashActivity. Account edits are sent to the server through UserDeviceUpdater; their
 * replies arrive in callbacks that post UI work back with runOnUiThread and skip it once the
 * fragment has no activity.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.activities.SplashActivity;
import cz.jaldenix.lovcivrcholu.model.MapFragmentDataCache;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;
import cz.jaldenix.lovcivrcholu.utils.SharedPreferencesUtils;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.UserDeletePopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.UserInfoChangePopup;
import cz.jaldenix.lovcivrcholu.utils.ui.CircularImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * this fragment displays the app settings and user profile
 */
public class ProfileFragment extends Fragment {

    public static final int REQUEST_TAKE_PHOTO = 1;
    private static final int PICK_IMAGE = 456;
    /**
     * View references, all filled by init on each resume rather than at view creation, so none may
     * be used before the first onResume.
     */
    TextView titleHeader;
    Button b_logout;
    Button b_delete;
    Button b_changeUserInfo;
    Button b_convertProfile;
    LinearLayout ll_annonymousWarning;
    EditText et_userName;
    ImageView iv_changeUserName;
    EditText et_email;
    TextView tv_email;
    TextView tv_registration;
    LinearLayout sv_user_info;
    CircularImageView imageViewHeader;
    TextView tv_light_mode;
    TextView tv_dark_mode;
    Switch mode_switch;
    Spinner languageSpinner;
    LinearLayout experimental;
    Switch experimental_switch;
    LinearLayout offlineMode;
    Switch offlineMode_switch;
    LinearLayout tileZoomMode;
    Switch tileZoomMode_switch;
    LinearLayout showGuide;
    Switch showGuide_switch;
    LinearLayout settings;
    LinearLayout notifyNearbyPeak;
    Switch notifyNearbyPeak_switch;
    LinearLayout ignoreNetwork;
    Switch ignoreNetwork_switch;

    /**
     * Logged user loaded by init; the listeners read its anonymous flag, and the avatar code uses
     * it for the avatar file path and to store the new icon name.
     */
    User user;

    /**
     * Only inflates the layout; onViewCreated adds nothing, and lookups and listeners wait for
     * init in onResume.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the views always show the current database state,
        // including after an account change posted from a server callback.
        init();
    }


    private void init() {

        // Assumes a logged user exists, possibly an anonymous one; a null here would throw at the
        // first visibility check below.
        user = LovciVrcholu.getDatabaseHelper().getLoggedUser();

        titleHeader = getView().findViewById(R.id.titleHeader);
        ll_annonymousWarning = getView().findViewById(R.id.ll_annonymousWarning);
        b_changeUserInfo = getView().findViewById(R.id.b_changeUserInfo);
        b_logout = getView().findViewById(R.id.b_logout);
        b_delete = getView().findViewById(R.id.b_delete);
        b_convertProfile = getView().findViewById(R.id.b_convertProfile);
        sv_user_info = getView().findViewById(R.id.sv_user_info);
        et_userName = getView().findViewById(R.id.et_userName);
        et_email = getView().findViewById(R.id.et_email);
        tv_email = getView().findViewById(R.id.tv_email);
        tv_registration = getView().findViewById(R.id.tv_registration);
        imageViewHeader = getView().findViewById(R.id.imageViewHeader);
        settings = getView().findViewById(R.id.settings);
        experimental = getView().findViewById(R.id.experimental);
        experimental_switch = getView().findViewById(R.id.experimental_switch);
        offlineMode = getView().findViewById(R.id.offlineMode);
        offlineMode_switch = getView().findViewById(R.id.offlineMode_switch);
        tileZoomMode = getView().findViewById(R.id.tileZoomMode);
        tileZoomMode_switch = getView().findViewById(R.id.tileZoomMode_switch);
        showGuide = getView().findViewById(R.id.showGuide);
        showGuide_switch = getView().findViewById(R.id.showGuide_switch);
        notifyNearbyPeak = getView().findViewById(R.id.notifyNearbyPeak);
        notifyNearbyPeak_switch = getView().findViewById(R.id.notifyNearbyPeak_switch);
        ignoreNetwork = getView().findViewById(R.id.ignoreNetwork);
        ignoreNetwork_switch = getView().findViewById(R.id.ignoreNetwork_switch);
        tv_light_mode = getView().findViewById(R.id.tv_light_mode);
        mode_switch = getView().findViewById(R.id.mode_switch);
        tv_dark_mode = getView().findViewById(R.id.tv_dark_mode);
        languageSpinner = getView().findViewById(R.id.languageSpinner);
        // Anonymous users see the warning (and the convert button inside it) instead of the info
        // block, delete and logout buttons; registered users see the reverse.
        ll_annonymousWarning.setVisibility(user.anonymous?View.VISIBLE:View.GONE);
        sv_user_info.setVisibility(user.anonymous?View.GONE:View.VISIBLE);
        b_delete.setVisibility(user.anonymous?View.GONE:View.VISIBLE);
        b_logout.setVisibility(user.anonymous?View.GONE:View.VISIBLE);
        // Both buttons share one listener, which picks the account-creation or the edit popup from
        // user.anonymous.
        b_convertProfile.setOnClickListener(changeUserInfoListener);
        b_changeUserInfo.setOnClickListener(changeUserInfoListener);
        b_logout.setOnClickListener(logoutListener);
        b_delete.setOnClickListener(deleteListener);
        imageViewHeader.setOnClickListener(changeAvatarListener);
        // Tapping the whole row flips the switch, and the flip runs the switch's checked listener,
        // so row taps and switch taps save the setting the same way.
        experimental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                experimental_switch.setChecked(!experimental_switch.isChecked());
            }
        });
        experimental_switch.setOnCheckedChangeListener(experimentalSwitchListener);
        // Hidden here by default; fillUserInfo, run later in this method, shows it again for
        // registered users, so it must stay after this line.
        experimental.setVisibility(View.GONE);
        // The stored state is set before this pass attaches its listener; CompoundButton only
        // calls a listener when the checked state really changes, so a value equal to the current
        // one saves nothing.
        offlineMode_switch.setChecked(CommonSettings.getCommonSettingsBoolean("offline_mode"));
        offlineMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offlineMode_switch.setChecked(!offlineMode_switch.isChecked());
            }
        });
        offlineMode_switch.setOnCheckedChangeListener(offlineModeSwitchListener);
        tileZoomMode_switch.setChecked(CommonSettings.getCommonSettingsBoolean("tile_zoom_mode"));
        tileZoomMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tileZoomMode_switch.setChecked(!tileZoomMode_switch.isChecked());
            }
        });
        tileZoomMode_switch.setOnCheckedChangeListener(tileZoomModeSwitchListener);

        // Inverted: the stored flag says the guide was already shown, while the switch means "show
        // it", so stored false shows the switch on.
        showGuide_switch.setChecked(!CommonSettings.getCommonSettingsBoolean("guideShown"));
        showGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuide_switch.setChecked(!showGuide_switch.isChecked());
            }
        });
        showGuide_switch.setOnCheckedChangeListener(showGuideSwitchListener);
        notifyNearbyPeak_switch.setChecked(CommonSettings.getCommonSettingsBoolean("notifyNearPeak"));
        notifyNearbyPeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyNearbyPeak_switch.setChecked(!notifyNearbyPeak_switch.isChecked());
            }
        });
        notifyNearbyPeak_switch.setOnCheckedChangeListener(notifyNearbyPeakSwitchListener);

        // Same pattern as the rows above: load the stored flag, make the row toggle the switch,
        // then attach the listener that saves it.
        ignoreNetwork_switch.setChecked(CommonSettings.getCommonSettingsBoolean("ignoreNetworkStatus"));
        ignoreNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreNetwork_switch.setChecked(!ignoreNetwork_switch.isChecked());
            }
        });
        ignoreNetwork_switch.setOnCheckedChangeListener(ignoreNetworkSwitchListener);

        // true lets a missing avatar be fetched from the server once; the fetch callback calls
        // back with false.
        setUserIcon(true);
        fillUserInfo();
        initModeChanger();
        setLanguageSpinner();
    }



    /**
     * The switch shows dark when checked; the two labels carry the theme name as a tag, and the
     * switch a null tag, which lets the shared listener tell a label tap from a switch tap.
     */
    private void initModeChanger() {
        if (LovciVrcholu.getDatabaseHelper().getSelectedTheme()==AppTheme.DARK) {
            mode_switch.setChecked(true);
        } else mode_switch.setChecked(false);

        tv_light_mode.setOnClickListener(changeModeListener);
        tv_light_mode.setTag(AppTheme.LIGHT.name());
        mode_switch.setOnClickListener(changeModeListener);
        mode_switch.setTag(null);
        tv_dark_mode.setOnClickListener(changeModeListener);
        tv_dark_mode.setTag(AppTheme.DARK.name());
    }

    /**
     * Reads the user from the database again rather than the user field, and sets the experimental
     * switch after its listener is attached, so a differing stored value fires it and writes the
     * same value back.
     */
    private void fillUserInfo() {
        //show the logged user's details
        User u = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        titleHeader.setText(u.getUserName());
        tv_email.setText(u.getEmail());
        tv_registration.setText(Tools.formatDate(u.getRegDate()));
        experimental.setVisibility(u.anonymous?View.GONE:View.VISIBLE);
        experimental_switch.setChecked(CommonSettings.getCommonSettingsBoolean("experimental_functions"));
    }

    /**
     * Positions map to languages as cs 0, sk 1, en 2, de 3, both in the selection ladder and in
     * the listener; both must follow the order of the supported_languages array.
     */
    private void setLanguageSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.list_item_spinner, getResources().getStringArray(R.array.supported_languages));
        adapter.setDropDownViewResource(R.layout.list_item_spinner);
        languageSpinner.setAdapter(adapter);
        // A code matching none of the four leaves the fresh adapter's default, position 0, which
        // then counts as the current choice; for example with "fr", picking position 0 does
        // nothing and position 2 switches to en.
        if (Tools.getUserLanguageCodeCode().compareToIgnoreCase("en")==0) languageSpinner.setSelection(2); else
        if (Tools.getUserLanguageCodeCode().compareToIgnoreCase("de")==0) languageSpinner.setSelection(3); else
        if (Tools.getUserLanguageCodeCode().compareToIgnoreCase("sk")==0) languageSpinner.setSelection(1); else
        if (Tools.getUserLanguageCodeCode().compareToIgnoreCase("cs")==0) languageSpinner.setSelection(0);
        // The spinner reports the selection set here after the adapter and selection are set (once
        // or more, and also to a listener left from an earlier pass), so only another position is a
        // user choice; otherwise opening this screen would wipe data and restart.
        final int current = languageSpinner.getSelectedItemPosition();
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != current) {
                    String lngCode;
                    // Any position outside 1 to 3 falls back to "cs", matching the ladder above.
                    if (position==2) lngCode = "en"; else
                    if (position==3) lngCode = "de"; else
                    if (position==1) lngCode = "sk"; else
                        lngCode = "cs";
                    // Applies the new locale, then stores it under "lng_override" so the choice
                    // outlasts the restart.
                    Tools.updateResources(getContext(), lngCode);
                    SharedPreferencesUtils.storeValue(getContext(),"lng_override",lngCode);
                    // Badges, countries, localities, mountains, table versions and their version
                    // settings are all removed so the restart loads them afresh for the new
                    // language.
                    Badge.dbObjectLayer.deleteAll();
                    LovciVrcholu.getDatabaseHelper().deleteAllCountries();
                    LovciVrcholu.getDatabaseHelper().deleteAllLocalities();
                    LovciVrcholu.getDatabaseHelper().deleteAllMountains();
                    LovciVrcholu.getDatabaseHelper().deleteAllTableVersion();
                    LovciVrcholu.getDatabaseHelper().deleteCommonSettings("tv_mountains");
                    LovciVrcholu.getDatabaseHelper().deleteCommonSettings("tv_countries");
                    LovciVrcholu.getDatabaseHelper().deleteCommonSettings("SELECTED_MOUNTAINS_TO_DOWNLOAD");
                    // Without the update stamps the restart's update downloads the data again at once.
                    LovciVrcholu.getDatabaseHelper().deleteCommonSettings("lastSmallUpdate");
                    LovciVrcholu.getDatabaseHelper().deleteCommonSettings("lastFullUpdate");

                    // The map cache may not exist yet when the map screen was never opened, hence
                    // the null check.
                    MapFragmentDataCache mapFragmentDataCache = LovciVrcholu.getDatabaseHelper().getDataCache().mapFragmentDataCache;
                    if (mapFragmentDataCache!=null) mapFragmentDataCache.clearMapCache();


                    // Restarting from the splash screen and finishing this activity rebuilds the
                    // whole UI with the new resources and data.
                    startActivity(new Intent((MainActivity)getActivity(), SplashActivity.class));
                    getActivity().finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Popup for an anonymous user turning into a registered account; the false flag differs from
     * showEditUserPopup, which passes true.
     */
    private void showUserInfoChangePopup() {
        UserInfoChangePopup uicp = new UserInfoChangePopup(getActivity(),false);
        uicp.setCanceledOnTouchOutside(true);
        uicp.setCancelable(true);
        // Work happens on dismiss, and only when the popup reports it was not cancelled, so back
        // presses and outside taps change nothing.
        uicp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!uicp.getCanceled()) {
                    User userNew = uicp.getUserNew();
                    // The new account is marked logged and no longer anonymous before being sent,
                    // so the database row saved on success carries these flags.
                    userNew.logged = true;
                    userNew.anonymous = false;

                    UserDeviceUpdater.updateUser(getActivity(), new TaskListener() {
                        @Override
                        public void taskMessage(@Nullable Runnable task, @NonNull String message) {
                        }

                        @Override
                        public void threadComplete(@Nullable Runnable runner, int actionType, int status, String data, String errorMessage, Object additionalData) {
                            // 200 saves the account locally, 226 means the login is already taken,
                            // and any other status is shown as a generic error; nothing is saved
                            // locally unless the status is 200.
                            int code = status;
                            if (code == 200) {
                                //OK
                                SharedPreferencesUtils.deleteStringValue(getContext(), "au_back");
                                // The "au_back" value is removed and the server's reply body is
                                // stored under "cu_back".
                                SharedPreferencesUtils.storeValue(getContext(), "cu_back", data);
                                // update user info
                                LovciVrcholu.getDatabaseHelper().updateUser(userNew);

                                //check result user in DB and create current user instance

                                LovciVrcholu.getDatabaseHelper().getLoggedUser();

                                // The callback may arrive after the fragment has left its
                                // activity, so UI work is skipped then; otherwise it is posted to
                                // the UI thread, and init redraws the screen as a registered user.
                                if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(),R.string.userChangeOK,Toast.LENGTH_SHORT).show();
                                        init();
                                    }
                                });
                            } else if (code == 226) {
                                //user with this login already exists
                                if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(),R.string.userLoginUsed,Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                //other error
                                if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(),R.string.userChangeError,Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                      }, userNew);
                }
            }
        });
        uicp.show();
    }

    /**
     * Edits an existing registered account; the true flag gives the popup its edit mode and
     * getUserOld returns the edited user.
     */
    private void showEditUserPopup() {
        UserInfoChangePopup uicp = new UserInfoChangePopup(getActivity(),true);
        uicp.setCanceledOnTouchOutside(true);
        uicp.setCancelable(true);
        uicp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!uicp.getCanceled()) {
                    User userOld = uicp.getUserOld();
                    // Only the logged flag is forced; the anonymous flag is left as the popup
                    // returns it.
                    userOld.logged = true;
                    UserDeviceUpdater.updateUser(getActivity(), new TaskListener() {
                        @Override
                        public void taskMessage(@Nullable Runnable task, @NonNull String message) {
                        }
                        @Override
                        public void threadComplete(@Nullable Runnable runner, int actionType, int status, String data, @Nullable String errorMessage, Object additionalData) {
                            int code = status;
                            // Unlike account creation, there is no separate branch for a taken
                            // login: every status other than 200 shows the generic error and
                            // leaves the local record unchanged.
                            if (code == 200) {
                                //OK
                                // update user info
                                LovciVrcholu.getDatabaseHelper().updateUser(userOld);

                                //check result user in DB and create current user instance

                                LovciVrcholu.getDatabaseHelper().getLoggedUser();

                                if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(),R.string.userChangeOK,Toast.LENGTH_SHORT).show();
                                        init();
                                    }
                                });
                            } else {
                                //other error
                                if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(),R.string.userChangeError,Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        }, userOld);
                }
            }
        });
        uicp.show();
    }

    /**
     * A missing or empty avatar file shows the launcher icon; a present one is decoded into the
     * header and MainActivity is told to refresh its own copy.
     */
    private void setUserIcon(boolean downloadIfMissing) {
        //set user icon
        File imgFile =  Tools.getAvatarPath(getActivity(),user);
        if (!imgFile.exists()||imgFile.length()==0) {
            //set the default user icon
            imageViewHeader.setImageResource(R.mipmap.ic_launcher_round);
            //if there is no icon for user available on device, try to download it from backend
            if (downloadIfMissing) downloadUserIcon();
        } else {
            ((MainActivity)getActivity()).setUserIcon();
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imageViewHeader.setImageBitmap(myBitmap);
        }
    }

    //handle result of choosing an image on device
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        //handle choosing an image on device (avatar replacement)
        if (requestCode == PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Uri selectedImageUri = intent.getData();
                try {
                    File outputFile = Tools.getAvatarPath(getActivity(),user);
                    // The old file is removed before copying, so a shorter new image leaves no
                    // trailing bytes from the previous one.
                    if (outputFile.exists()) outputFile.delete();
                    try (InputStream in = getActivity().getContentResolver().openInputStream(selectedImageUri);
                         OutputStream out = new FileOutputStream(outputFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // Copies in 1 KB chunks until read returns -1 at end of stream;
                        // try-with-resources closes both streams even when a read or write throws.
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                    // Reached only after the copy succeeds; any exception jumps to the catches
                    // below and skips the icon name update, the redraw and the upload.
                    user.icn = "avatar.jpg";
                    LovciVrcholu.getDatabaseHelper().updateUser(user);
                    // false, because the file was just written and needs no download.
                    setUserIcon(false);
                    // The upload runs in the background with empty callbacks, so its outcome is
                    // neither shown nor retried.
                    UserDeviceUpdater.sendUserAvatar(getActivity(), new TaskListener() {
                        @Override
                        public void taskMessage(Runnable task, @NonNull final String message) {
                            // upload avatar task in background
                        }

                        @Override
                        public void threadComplete(Runnable runner, int actionType, int status, String data, String errorMessage, Object additionalData) {
                            //upload avatar task in background
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads the avatar, then redraws it on the UI thread whatever the result.
     */
    private void downloadUserIcon() {
            UserDeviceUpdater.downloadUserAvatar(getActivity(), new TaskListener() {
                @Override
                public void taskMessage(@Nullable Runnable task, @NonNull String message) {
                }

                @Override
                public void threadComplete(@Nullable Runnable runner, int actionType, int status, String data, String errorMessage, Object additionalData) {
                    // Checked both before posting and inside the runnable, because the fragment
                    // can detach between the two.
                    final Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // false stops a failed download from starting another download.
                            if (getActivity() != null) setUserIcon(false);
                        }
                    });
                }
            });
    }

    private final View.OnClickListener changeUserInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (user.anonymous) showUserInfoChangePopup(); else {
               showEditUserPopup();
            }
        }
    };

    /**
     * A null tag means the switch itself was tapped; CompoundButton flips its state before calling
     * the click listener, so isChecked already holds the new choice.
     */
    private final View.OnClickListener changeModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag()==null) {
                if (mode_switch.isChecked()) {
                    LovciVrcholu.getDatabaseHelper().setSelectedTheme(AppTheme.DARK);
                } else {
                    LovciVrcholu.getDatabaseHelper().setSelectedTheme(AppTheme.LIGHT);
                }
            } else {
                // Label taps set the theme named by their tag and move the switch to match,
                // without a change listener on it to react.
                if (AppTheme.valueOf((String) v.getTag()) == AppTheme.LIGHT) {
                    LovciVrcholu.getDatabaseHelper().setSelectedTheme(AppTheme.LIGHT);
                    mode_switch.setChecked(false);
                } else if (AppTheme.valueOf((String) v.getTag()) == AppTheme.DARK) {
                    LovciVrcholu.getDatabaseHelper().setSelectedTheme(AppTheme.DARK);
                    mode_switch.setChecked(true);
                }
            }
            // Every tap restarts through the splash screen, even one that picks the theme already
            // in use.
            startActivity(new Intent((MainActivity)getActivity(), SplashActivity.class));
            getActivity().finish();
        }
    };

    /**
     * The database logout comes first, so the logged state is cleared before MainActivity carries
     * out its logout.
     */
    private final View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //logout user
            LovciVrcholu.getDatabaseHelper().logoutUser();
            ((MainActivity)getActivity()).logout();
        }
    };

                  /**
                   * After a confirmed delete the logout listener is reused; callOnClick runs it
                   * directly, so the logout button's visibility has no effect.
                   */
                  private final View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserDeletePopup popup = new UserDeletePopup(getActivity());
            popup.setCanceledOnTouchOutside(true);
            popup.setCancelable(true);
            popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Nothing happens when the popup was cancelled.
                    if (!popup.getCanceled()) {
                        b_logout.callOnClick();
                    }
                }
            });
            popup.show();
        }
    };





    /**
     * Anonymous users cannot change the avatar; others get a chooser of content pickers plus the
     * media gallery picker, and the result returns to onActivityResult under PICK_IMAGE.
     */
    private final View.OnClickListener changeAvatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (user.anonymous) return;
            Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
            pickPhoto.setType("image/*");
            Intent pickPhoto2   = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickPhoto2.setType("image/*");
            Intent chooser = Intent.createChooser(pickPhoto, "Select Image");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickPhoto2 });
            startActivityForResult(chooser, PICK_IMAGE);
        }
    };

    /**
     * Each switch listener stores its state as "true" or "false" under its own key, which init
     * reads back on the next resume.
     */
    CompoundButton.OnCheckedChangeListener experimentalSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            CommonSettings.putCommonSettingsString("experimental_functions",""+isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener offlineModeSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            CommonSettings.putCommonSettingsString("offline_mode",""+isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener tileZoomModeSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            CommonSettings.putCommonSettingsString("tile_zoom_mode",""+isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener showGuideSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // Stored inverted: switch on saves guideShown "false", so the guide counts as not yet
            // shown.
            CommonSettings.putCommonSettingsString("guideShown",""+!isChecked);
        }
    };

    /**
     * Besides saving, this starts or stops MainActivity's nearest-place search; a change from
     * setChecked on a later resume also reaches a listener left from an earlier pass and so starts
     * or stops it.
     */
    CompoundButton.OnCheckedChangeListener notifyNearbyPeakSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            CommonSettings.putCommonSettingsString("notifyNearPeak",""+isChecked);
            // Skipped when the fragment has no activity; the setting is still saved.
            if (getActivity()!=null) {
                if (isChecked) {
                    ((MainActivity) getActivity()).createSearchForNearestPlace();
                } else {
                    ((MainActivity) getActivity()).removeSearchForNearestPlace();
                }
            }
        }
    };

    /**
     * Only saves the flag.
     */
    CompoundButton.OnCheckedChangeListener ignoreNetworkSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            CommonSettings.putCommonSettingsString("ignoreNetworkStatus",""+isChecked);
        }
    };
}
