/*
 * Shows live video for a list of cameras and drives a shared CameraService singleton, which does
 * the actual camera work. The activity redraws its buttons and overlays from the feature-state
 * callbacks the service sends back. onCreate parses a JSON array from the launching intent into a
 * HikEntry and hands it to the service. When the service reports onInitializeEnd, the activity
 * builds one tab per device in portrait, or a single fragment for the current device in landscape.
 * While the current device records video, tab changes, swipes and rotation are locked, and
 * leaving, double-tap rotation and private-mode toggling first ask for confirmation and stop the
 * recording. The activity closes by setting a result code, with the device serial attached for
 * settings and records, so the caller can act on it.
 */
package com.welvera.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.welvera.camera.adapters.HikCameraPageAdapter;
import com.welvera.camera.controls.ExtendedTabLayout;
import com.welvera.camera.controls.ExtendedViewPager;
import com.welvera.camera.helpers.DialogHelper;
import com.welvera.camera.helpers.RR;
import com.welvera.camera.helpers.ScreenHelper;
import com.welvera.camera.models.HikDevice;
import com.welvera.camera.models.HikEntry;
import com.welvera.camera.services.CameraService;
import com.welvera.camera.services.PtzButtonTouchListener;
import com.welvera.camera.tasks.MoveToDefaultPositionTask;
import com.videogo.openapi.EZConstants;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity registers itself as a CameraService listener in onCreate and removes itself in
 * onDestroy. It becomes a tab-selection listener only inside initializePlayer, once the device
 * list is known.
 */
public class HikCameraViewerActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, HikCameraFragment.PlayerChangeListener, CameraService.CameraServiceListener {

    /**
     * These request codes are passed to requestPermissions by hasPermission.
     * onRequestPermissionsResult maps them back to the photo, video or voice-talk action, so the
     * action runs again once the permission is granted.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PHOTO = 100;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_VIDEO = 101;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 110;
    public static final String TAG="HIK_P_CameraActivity";

    /**
     * These bottom-bar views are looked up only in the landscape branch of onCreate and stay null
     * in portrait. That is why the refresh methods null-check durationUpImageView and
     * durationUpTextView.
     */
    private View bottomBarConstraintLayout;
    private ImageView durationUpImageView;
    private TextView durationUpTextView;
    private ImageView mainDotButton;
    private ImageView mainBarCloseImageView;


    /**
     * The adapter, pager and tab layout are assigned only in portrait and stay null in landscape.
     * The null checks in refreshVideoState and onInitializeEnd depend on that.
     */
    private HikCameraPageAdapter adapter;
    private ExtendedViewPager viewPager;
    private TextView liveErrorTextView;
    private ExtendedTabLayout tabLayout;
    private FrameLayout cameraShot;
    private ImageView microShot;
    private ImageView leftPtzButton;
    private ImageView rightPtzButton;
    private ImageView upPtzButton;
    private ImageView bottomPtzButton;
    private AppCompatImageButton microButton;

    private AppCompatImageButton settingsButton;
    private AppCompatImageButton speakerButton;
    private AppCompatImageButton privateButton;

    private ImageView movePresetButton;
    private ImageView durationImageView;
    private TextView durationTextView;
    private AppCompatImageButton photoButton;
    private AppCompatImageButton videoButton;
    private AppCompatImageButton recordsButton;
    /**
     * One dialog slot serves both the recording warning and the media-saved message.
     * showVideoRecordingWarning dismisses whatever is showing and takes the slot.
     * showMediaSavedMessage backs off while any dialog is visible.
     */
    private AlertDialog dialog;
    /**
     * These four values come from the intent array in onCreate. Their only use is building
     * MoveToDefaultPositionTask when the preset button is tapped.
     */
    private String sessionId;
    private String systemId;
    private String authenticationType;
    private String baseUrl;
    /**
     * This is the same singleton that onCreate reaches through CameraService.Instance(). Device
     * list, current position and per-serial feature state all live there, not in this activity.
     */
    private CameraService cameraService = CameraService.Instance();

    /**
     * The labels exist only in the portrait layout lookup and stay null in landscape, so every
     * refresh method checks them before use.
     */
    private TextView speakerLabel;
    private TextView photoLabel;
    private TextView microLabel;
    private TextView privateLabel;
    /**
     * These hold the delayed orientation unlock scheduled from onResume. onPause uses the saved
     * runnable to cancel it.
     */
    private Handler screenLockHandler;
    private Runnable screenLockRunnable;

    /**
     * These are the result codes the caller receives. SETTING and RECORDS also carry the current
     * serial under INTENT_SERIAL. ERROR is set when the intent payload cannot be parsed.
     */
    protected static final int EXIT_RESULT_CODE = 0;
    protected static final int SETTING_RESULT_CODE = 1;
    protected static final int RECORDS_RESULT_CODE = 2;
    protected static final int ERROR_RESULT_CODE = 3;
    protected static final int BACK_RESULT_CODE = 4;

    protected static final String INTENT_SERIAL = "serial";
    /**
     * This intent extra holds a JSON array as a string; onCreate reads it by position.
     */
    public static final String HIK_ENTRY = "HIK_ENTRY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG,  "Create HikCameraViewerActivity");

        // requestWindowFeature must run before setContentView, so the landscape window is made
        // title-less and fullscreen before the layout is set.
        if (!ScreenHelper.isPortrait(this)){
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Views are resolved by name through RR. Each orientation branch below reads different
        // ids, so the layout used in each orientation must contain the ids its branch looks up.
        setContentView(RR.getLayout(this, "activity_hik_camera_viewer"));
        String hikEntry = getIntent().getStringExtra(HIK_ENTRY);

        Log.v(TAG, "HikCameraViewerActivity init isPortrait = " + ScreenHelper.isPortrait(this));

        // In portrait, the two listeners keep tabs and pager pages in step in both directions:
        // selecting a tab moves the pager, and swiping selects the tab.
        if (ScreenHelper.isPortrait(this)) {
            viewPager = findViewById(RR.getId(this, "main_view_pager"));
            tabLayout = findViewById(RR.getId(this, "main_tab_layout"));
            adapter = new HikCameraPageAdapter(getSupportFragmentManager(), false);
            viewPager.setAdapter(adapter);
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            // The tab layout calls this when a tab change is attempted while it is locked, which
            // refreshVideoState does on ACTIVATED. Confirming the warning stops the recording and
            // then selects the requested tab.
            tabLayout.setLockListener(new ExtendedTabLayout.LockListener() {
                @Override
                public void onTabChangedLocked(final int tabPosition) {
                    HikCameraViewerActivity.this.showVideoRecordingWarning(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeTabAndStopRecord(tabPosition);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            });

            // This is the swipe counterpart of the tab lock listener. A blocked swipe raises the
            // same warning, and confirming moves to the page the user swiped toward.
            viewPager.setLockListener(new ExtendedViewPager.LockListener() {
                @Override
                public void onSwipeLockedListener(final int position) {
                    HikCameraViewerActivity.this.showVideoRecordingWarning(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeTabAndStopRecord(position);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            });

            // Closing resets the service's current position to -1, meaning no camera is selected,
            // so a later session does not reopen on this camera.
            findViewById(RR.getId(this, "main_close_image_view")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HikCameraViewerActivity.this.setResult(EXIT_RESULT_CODE);
                    cameraService.setupCurrentCameraPosition(-1);
                    finish();
                }
            });
            
            privateLabel = findViewById(RR.getId(this, "private_text_view"));
            microLabel = findViewById(RR.getId(this,"micro_text_view"));
            speakerLabel = findViewById(RR.getId(this,"speaker_text_view"));
            photoLabel = findViewById(RR.getId(this,"photo_text_view"));
        }  else {
            // In landscape, the controls sit in a bottom bar that can be hidden, with a small dot
            // button taking its place.
            bottomBarConstraintLayout = findViewById(RR.getId(this,"bottom_bar_constraint_layout"));
            durationUpTextView = findViewById(RR.getId(this, "duration_up_text_view"));
            durationUpImageView = findViewById(RR.getId(this, "record_up_image_view"));
            mainDotButton = findViewById(RR.getId(this,"main_dot_button"));
            mainBarCloseImageView = findViewById(RR.getId(this,"main_bar_close_image_view"));

            // Hiding the bar also hides the landscape duration indicator, which sits outside the
            // bar and would otherwise stay on screen.
            mainBarCloseImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    durationUpImageView.setVisibility(View.GONE);
                    durationUpTextView.setVisibility(View.GONE);
                    bottomBarConstraintLayout.setVisibility(View.GONE);
                    mainDotButton.setVisibility(View.VISIBLE);
                }
            });

            // When the bar reopens, the duration indicator is shown only if the current device is
            // recording. Otherwise it stays hidden.
            mainDotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HikDevice device = cameraService.getCurrentDevice();
                    if (device !=null && cameraService.isVideoRecording(device.getSerial())){
                            durationUpImageView.setVisibility(View.VISIBLE);
                            durationUpTextView.setVisibility(View.VISIBLE);
                    }else{
                        durationUpImageView.setVisibility(View.GONE);
                        durationUpTextView.setVisibility(View.GONE);
                    }

                    mainDotButton.setVisibility(View.GONE);
                    bottomBarConstraintLayout.setVisibility(View.VISIBLE);
                }
            });

        }

        // These views are looked up in both orientations, so the refresh methods use them without
        // null checks.
        microShot = findViewById(RR.getId(this, "micro_clip"));
        cameraShot = findViewById(RR.getId(this,"camera_clip"));
        durationTextView = findViewById(RR.getId(this, "duration_text_view"));
        durationImageView = findViewById(RR.getId(this, "record_image_view"));
        leftPtzButton = findViewById(RR.getId(this, "ptw_left_image_view"));
        rightPtzButton = findViewById(RR.getId(this, "ptw_right_image_view"));
        upPtzButton = findViewById(RR.getId(this, "ptw_up_image_view"));
        bottomPtzButton = findViewById(RR.getId(this, "ptw_down_image_view"));
        liveErrorTextView = findViewById(RR.getId(this,"live_error_text_view"));
        movePresetButton = findViewById(RR.getId(this,"move_preset_image_view"));
        photoButton = findViewById(RR.getId(this, "main_photo_button"));
        videoButton = findViewById(RR.getId(this, "main_video_button"));
        recordsButton = findViewById(RR.getId(this,"main_records_button"));
        microButton = findViewById(RR.getId(this,"main_micro_button"));
        speakerButton = findViewById(RR.getId(this,"main_speaker_button"));
        settingsButton = findViewById(RR.getId(this,"main_settings_button"));
        privateButton = findViewById(RR.getId(this,"main_private_button"));

        // capturePicture may first request storage permission and return.
        // onRequestPermissionsResult then calls it again after a grant.
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HikCameraViewerActivity.this.capturePicture();
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HikCameraViewerActivity.this.videoRecording();
            }
        });

        // The serial of the device being viewed goes back with RECORDS_RESULT_CODE, and the
        // activity finishes, leaving the caller to act on the code and serial.
        recordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HikDevice hikDevice = cameraService.getCurrentDevice();
                // No camera is selected before initialisation ends or with an empty list.
                if (hikDevice == null) {
                    return;
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra(INTENT_SERIAL, hikDevice.getSerial());
                HikCameraViewerActivity.this.setResult(RECORDS_RESULT_CODE, returnIntent);
                finish();
            }
        });

        microButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HikCameraViewerActivity.this.voiceTalk();
            }
        });

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HikCameraViewerActivity.this.speakerListen();
            }
        });

        // Private mode can be toggled directly only when no recording runs. Otherwise the user
        // must confirm, and the recording is stopped before the toggle.
        privateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final HikDevice device = cameraService.getCurrentDevice();
                if (device == null) {
                    return;
                }
                if (cameraService.isVideoRecording(device.getSerial())) {
                    HikCameraViewerActivity.this.showVideoRecordingWarning(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recording is switched off before private mode is switched, so the
                            // two requests reach the service in that order.
                            cameraService.switchVideoRecording(device.getSerial());
                            cameraService.switchPrivateMode(device.getSerial());
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    cameraService.switchPrivateMode(device.getSerial());
                }
            }
        });

        // This mirrors the records button but returns SETTING_RESULT_CODE with the serial.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HikDevice hikDevice = cameraService.getCurrentDevice();
                if (hikDevice == null) {
                    return;
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra(INTENT_SERIAL, hikDevice.getSerial());
                HikCameraViewerActivity.this.setResult(SETTING_RESULT_CODE, returnIntent);
                finish();
            }
        });

        // Private-mode states are reset and the listener is registered before
        // initializeCameraList. That way onInitializeEnd and every state callback from the new
        // session reach this activity, starting from reset states.
        CameraService.Instance().resetPrivateStates();
        cameraService.addListener(this);

        // Expected array layout: index 0 is a JSON string of the device array, 1 the current
        // camera serial, 2 the access token, 3 the session id, 4 the system id, 5 the base URL, 7
        // the app key and 8 the authentication type. getString throws JSONException for a missing
        // index, so fewer than nine elements ends in ERROR_RESULT_CODE.
        try {
            JSONArray jsonArray = new JSONArray(hikEntry);

            HikEntry entry = new HikEntry();
            entry.setCurrentCameraSerial(jsonArray.getString(1));
            entry.setAccessToken(jsonArray.getString(2));
            sessionId =jsonArray.getString(3);
            systemId =jsonArray.getString(4);
            baseUrl=jsonArray.getString(5);
            jsonArray.getString(6);
            entry.setAppKey(jsonArray.getString(7));
            authenticationType=jsonArray.getString(8);

            // Element 0 is itself a string, so it is parsed a second time as an array. Each entry
            // is turned back into a string and mapped onto HikDevice fields by Gson. An empty
            // inner array yields an empty device list.
            JSONArray deviceList = new JSONArray(jsonArray.getString(0));
            ArrayList<HikDevice> devices = new ArrayList<>();
            for (int i=0;i<deviceList.length();i++) {

                HikDevice hikDevice =  new Gson().fromJson(deviceList.getString(i), HikDevice.class);

                devices.add(hikDevice);
            }
            entry.setCameras(devices);
            // Initialization completes through the onInitializeEnd callback, which builds the tabs
            // or the fragment. Nothing is drawn from the list here.
            cameraService.initializeCameraList(getApplication(), entry);

        } catch (JSONException e) {
            e.printStackTrace();
            // A payload that fails JSON parsing closes the activity at once with
            // ERROR_RESULT_CODE.
            setResult(ERROR_RESULT_CODE);
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // An empty device list, before initialization finishes or with no cameras, forces portrait
        // and locks it. With devices present, the current orientation is locked and freed 4000 ms
        // later, or earlier by onInitializeEnd.
        if (cameraService.getDeviceList().size()==0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ScreenHelper.lockOrientation(this);
        }else{
            ScreenHelper.lockOrientation(this);
            unlockScreenOrientationAfterTime();
        }

    }

    /**
     * new Handler() binds to the calling thread's looper, here the main thread since onResume
     * calls this. Each call replaces both fields, and onPause cancels the one last stored.
     */
    private void unlockScreenOrientationAfterTime(){
        screenLockHandler = new Handler();
        screenLockRunnable = new Runnable() {
            public void run() {
                ScreenHelper.unlockOrientation(HikCameraViewerActivity.this);
            }
        };
        // The delay is 4000 ms, so for four seconds after resuming the screen does not rotate.
        screenLockHandler.postDelayed(screenLockRunnable, 4000);
    }

    /**
     * Selecting a tab sets the service's current camera to the tab index. The state callbacks
     * compare serials against that device, so from here on only the newly selected camera updates
     * the controls. The chosen title becomes fully opaque.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
           cameraService.setupCurrentCameraPosition( tab.getPosition());
            TextView text = (TextView)tab.getCustomView();
            if (text != null) {
                text.setAlpha(1.0f);
            }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Unselected titles are dimmed to 0.7 alpha against the 1.0 of the selected one.
        TextView text = (TextView)tab.getCustomView();
        if (text != null) {
            text.setAlpha(0.7f);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * A double tap on the player flips between portrait and landscape. While recording, confirming
     * stops the recording and calls this method again, so the rotation happens if the service no
     * longer reports recording.
     */
    @Override
    public void onPlayerDoubleTap(final String deviceSerial) {
        if (cameraService.isVideoRecording(deviceSerial)) {
            HikCameraViewerActivity.this.showVideoRecordingWarning(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cameraService.switchVideoRecording(deviceSerial);
                    HikCameraViewerActivity.this.onPlayerDoubleTap(deviceSerial);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        } else {
            if (ScreenHelper.isPortrait(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        HikDevice device = cameraService.getCurrentDevice();
        // Leaving while recording needs confirmation. Confirming stops the recording and then goes
        // back as when not recording.
        if (device !=null && cameraService.isVideoRecording(device.getSerial())) {
            HikCameraViewerActivity.this.showVideoRecordingWarning(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (HikCameraViewerActivity.this.dialog != null) {
                        dialog.dismiss();
                    }
                    // The device and recording state are checked again because they may have
                    // changed while the dialog was open.
                    HikDevice hikDevice = cameraService.getCurrentDevice();
                    if (hikDevice !=null && cameraService.isVideoRecording(hikDevice.getSerial())) {
                        cameraService.switchVideoRecording(hikDevice.getSerial());
                    }
                    // Going back is re-entered through this method, so once recording has stopped
                    // the non-recording branch decides the outcome.
                    HikCameraViewerActivity.this.onBackPressed();
                }
            });
        } else {

            // In portrait, back clears the current position, returns BACK_RESULT_CODE and
            // finishes. In landscape it only switches to portrait and the activity stays open.
            if (ScreenHelper.isPortrait(this)) {
                cameraService.setupCurrentCameraPosition(-1);
                HikCameraViewerActivity.this.setResult(BACK_RESULT_CODE);
                super.onBackPressed();
                finish();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * An empty grantResults array, as from a cancelled request, or a denial leaves the action
     * undone. A grant re-runs the action that asked for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PHOTO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    capturePicture();
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_VIDEO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    videoRecording();
                }
                break;
            }
            case PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    voiceTalk();
                }
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending unlock keeps a paused activity from having its orientation released
        // behind its back.
        if (screenLockHandler != null){
            screenLockHandler.removeCallbacks(screenLockRunnable);
        }
    }

    /**
     * When the activity stops, recording, speaker listening and voice talk of the current device
     * are switched off. Dialogs are then dismissed and the reference cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cameraService.getCurrentDevice() !=null){
            final String serial = cameraService.getCurrentDevice().getSerial();
            if (cameraService.isVideoRecording(serial)){
                cameraService.switchVideoRecording(serial);
            }

            if(cameraService.isSpeakerListen(serial)){
                cameraService.switchSpeakerListen(serial);
            }

            if (cameraService.isVoiceTalk(serial)) {
                cameraService.switchVoiceTalk(serial);
            }
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The current device's state is cleaned before the listener is removed, so any callbacks
        // triggered by the cleanup can still arrive before deregistration.
        cameraService.cleanDeviceState(cameraService.getCurrentDevice());
        cameraService.removeListener(this);
    }

    /**
     * In portrait this builds the tab strip from the device list. In landscape it puts a fresh
     * fragment for the current device into main_view_fragment.
     */
    private void initializePlayer() {
        if (ScreenHelper.isPortrait(this)) {
            Log.v(TAG, "Initialize device list tabs [portrait]");
            // Tabs are built only when none exist, so a repeated onInitializeEnd does not add a
            // second set.
            if (tabLayout == null || tabLayout.getTabCount() == 0) {

                // The adapter is notified first so the pager has its pages before tabs that point
                // to them are added.
                adapter.notifyDataSetChanged();
                // Each screen quarter is one unit. For a 1080 px screen, quarterWidth = 270. A single
                // tab gets 270 px padding on both sides of a 1080 px width. The first tab gets 270
                // px left padding in 810 px, the last tab 270 px right padding in 810 px, and
                // middle tabs 540 px with no padding. In every case the text area is half the
                // screen (540 px), and the outer padding lets the first and last titles sit in the
                // middle.
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // Float division keeps the fraction until the int casts. For a 1081 px screen,
                // quarterWidth is 270.25, so the padding becomes 270 and three quarters become
                // (int) 810.75 = 810.
                float quarterWidth  = screenWidth /4.f;

                // The activity listens before any tab is added, so the selecting addTab call below
                // fires onTabSelected and sets the service's current position.
                tabLayout.addOnTabSelectedListener(this);
                for (int i = 0; i < cameraService.getDeviceList().size(); ++i) {
                    TabLayout.Tab layoutTab = tabLayout.newTab();
                    // The inflated root is cast to TextView here and again in the tab callbacks,
                    // so the title layout's root must be a TextView.
                    TextView title = (TextView) LayoutInflater.from(this).inflate(RR.getLayout(this, "view_hik_camera_title_view"), null);
                    if (cameraService.getDeviceList().size() <= 1) {
                        title.setPadding((int) quarterWidth, 0, (int)quarterWidth, 0);
                        title.setMinWidth((int) (quarterWidth *4));
                        title.setMaxWidth((int) (quarterWidth * 4));
                    } else {
                        if (i == 0) {
                            title.setPadding((int)quarterWidth, 0, 0, 0);
                            title.setMinWidth((int) (quarterWidth * 3));
                            title.setMaxWidth((int) (quarterWidth * 3));
                        } else if (i == cameraService.getDeviceList().size() - 1) {

                            title.setPadding(0, 0, (int) quarterWidth, 0);
                            title.setMinWidth((int) (quarterWidth * 3));
                            title.setMaxWidth((int) (quarterWidth * 3));
                        } else {
                            title.setMinWidth((int) (quarterWidth * 2));
                            title.setMaxWidth((int) (quarterWidth *2));
                        }
                    }

                    title.setText(cameraService.getDeviceList().get(i).getName());

                    layoutTab.setCustomView(title);

                    // && binds tighter than ||, so a tab is selected when it is the first tab and
                    // no position is stored, or when it matches the stored position. With 3
                    // devices and position -1, tab 0 is selected; with position 2, tab 2 is.
                    tabLayout.addTab(layoutTab, i == 0 && cameraService.getCurrentCameraPosition() < 0 ||
                            i == cameraService.getCurrentCameraPosition());
                }
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every fragment
                // back-stack entry.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else {
            Log.v(TAG, "Initialize device player [landscape]");
            // With no current device the landscape container is left as it is.
            final HikDevice hikDevice = cameraService.getCurrentDevice();
            if (hikDevice != null) {
                Log.v(TAG, "Initialize video player in landscape. DeviceSerial = " + hikDevice.getSerial());

                FragmentManager fragmentManager = getSupportFragmentManager();

                // Any back-stack entries are cleared, and the new transaction is barred from the
                // back stack. Back therefore reaches onBackPressed instead of popping a player
                // fragment.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.disallowAddToBackStack();
                HikCameraFragment fragment = HikCameraFragment.instantiate(hikDevice,false);
                transaction.replace(RR.getId(this, "main_view_fragment"), fragment);
                transaction.commit();
            }
        }
    }

    /**
     * The recording of the device being left is stopped before the tab changes. Selecting the tab
     * then fires onTabSelected, which moves the service to the new position.
     */
    private void changeTabAndStopRecord(int position) {
        HikDevice device= cameraService.getCurrentDevice();
        if (device!=null && cameraService.isVideoRecording(device.getSerial())) {
            cameraService.switchVideoRecording(device.getSerial());
        }
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Any open dialog is replaced. The positive listener is responsible for dismissing the dialog,
     * which every caller in this class does, while cancel only dismisses.
     */
    private void showVideoRecordingWarning(View.OnClickListener positiveClickListener) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = DialogHelper.createDialog(this, this.getString(RR.getString(this, "hik.live.record.leave.warning.title")), this.getString(RR.getString(this, "hik.live.record.leave.warning.message")), this.getString(RR.getString(this, "hik.live.record.leave.warning.ok")), positiveClickListener, this.getString(RR.getString(this, "hik.live.record.leave.warning.cancel")), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * If the permission has to be requested, nothing happens now. The grant path in
     * onRequestPermissionsResult calls voiceTalk again.
     */
    private void voiceTalk() {
        if (hasPermission(Manifest.permission.RECORD_AUDIO, PERMISSIONS_REQUEST_RECORD_AUDIO, "hik.permission.record")) {
            cameraService.switchVoiceTalk(cameraService.getCurrentDevice().getSerial());
        }
    }

    private void speakerListen() {
        cameraService.switchSpeakerListen(cameraService.getCurrentDevice().getSerial());
    }

    private void videoRecording() {
        boolean granted;
        // On API 33 (TIRAMISU) and above, no storage permission is checked or requested and
        // recording proceeds directly. Below that, WRITE_EXTERNAL_STORAGE must already be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted = true;
        } else {
            granted = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_VIDEO, "hik.permission.writestorage");
        }
        if (granted) {
            cameraService.switchVideoRecording(cameraService.getCurrentDevice().getSerial());
        }
    }

    private void capturePicture() {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted = true;
        } else {
            granted = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PHOTO, "hik.permission.writestorage");
        }
        if (granted) {

             // The capture overlay is shown and animated with fade_in_out as a shutter flash
             // before the service is asked for the picture.
             cameraShot.setVisibility(View.VISIBLE);
             cameraShot.startAnimation(AnimationUtils.loadAnimation(this, RR.getAnim( this,"fade_in_out")));
            cameraService.capturePicture(cameraService.getCurrentDevice().getSerial());
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise the request is sent with
     * the given code, which onRequestPermissionsResult maps back to the action, after a toast
     * when a rationale is due.
     */
    private boolean hasPermission(String permission, int permissionsRequestCode, String permissionReasonKey) {
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // RR.getString yields a resource id, as its use with getString elsewhere shows, so
                // this picks the resource-id overload of Toast.makeText.
                Toast.makeText(this, RR.getString(this, permissionReasonKey), Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    permissionsRequestCode);
            return false;
        }
        return true;
    }

    /**
     * After the player is built in portrait, the service is synced to the tab actually selected.
     * TabLayout reports -1 when no tab is selected, as with no devices. In landscape tabLayout is
     * null and the stored position is kept.
     */
    @Override
    public void onInitializeEnd() {
        initializePlayer();
        if (tabLayout != null) {
            cameraService.setupCurrentCameraPosition(tabLayout.getSelectedTabPosition());
        }
        ScreenHelper.unlockOrientation(HikCameraViewerActivity.this);
    }

    /**
     * Callbacks are routed per feature. For VIDEO, non-null data carries the elapsed recording
     * time in milliseconds as a Long, while null data means a state change.
     */
    @Override
    public void onFeatureStateChanged(CameraService.Feature feature, CameraService.FeatureState state, String deviceSerial, Object data) {
        switch (feature) {
            case AUDIO_TALK:
                refreshAudioTalkState(state, deviceSerial);
                break;
            case AUDIO_LISTEN:
                refreshAudioListenState(state, deviceSerial);
                break;
            case VIDEO:
                if (data == null) {
                    refreshVideoState(state, deviceSerial);
                } else {
                    refreshVideoRecordingTime((long) data, deviceSerial);
                }
                break;
            case PTZ:
                refreshPtzState(state, deviceSerial);
                break;
            case PHOTO:
                refreshPhotoState(state, deviceSerial);
                break;
            case PRIVATE_MODE:
                refreshPrivateModeState(state, deviceSerial);
                break;
            default:
        }
    }

    /**
     * The device is read before posting, and the dialog is built on the UI thread through
     * runOnUiThread. Features other than PHOTO and VIDEO are only ignored.
     */
    @Override
    public void onMediaSaved(final CameraService.Feature feature, String filepath, String deviceSerial) {
        final HikDevice device = cameraService.getCurrentDevice();
        runOnUiThread(()->{
            if (device != null) {
                Log.v(TAG, "onMediaSaved(" + feature + "," + filepath + ")");
                if (feature == CameraService.Feature.PHOTO || feature == CameraService.Feature.VIDEO) {

                    String message = this.getString(RR.getString(this,
                            feature == CameraService.Feature.PHOTO ? "hik.media.dialog.photo.message" : "hik.media.dialog.video.message"));
                    showMediaSavedMessage(this.getString(RR.getString(this, feature == CameraService.Feature.PHOTO ? "hik.media.dialog.photo.title" : "hik.media.dialog.video.title")), message);
                }
            } else {
                Log.v(TAG, "onMediaSaved(" + feature + "," + filepath + ") - ignored because no device");
            }
        });
    }

    /**
     * While any dialog is visible, including a recording warning, the message is dropped rather
     * than replacing it.
     */
    private void showMediaSavedMessage(String title, String message) {
        if (dialog != null && dialog.isShowing()) {
            Log.v(TAG, "showMediaSavedMessage(" + message + ") - ignored ");
            return;
        }
        Log.v(TAG, "showMediaSavedMessage(" + message + ")");
        dialog = DialogHelper.createDialog(this, title, message, this.getString(RR.getString(this, "hik.media.dialog.button")), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Events for serials other than the current device are ignored. ENABLE means usable but idle,
     * DISABLE visible but not clickable, ACTIVATED talking with the label in colorMain, and
     * NOT_AVAILABLE hides button and label. ACTIVATED changes colour but not visibility.
     */
    private void refreshAudioTalkState(CameraService.FeatureState state, String serial) {
        if (cameraService.getCurrentDevice() != null && cameraService.getCurrentDevice().getSerial().equals(serial)) {
            switch (state) {
                case ENABLE:
                    microButton.setEnabled(true);
                    microButton.setActivated(false);
                    microButton.setVisibility(View.VISIBLE);
                    if (microLabel != null) {
                        microLabel.setVisibility(View.VISIBLE);
                        microLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorEnabled")));
                    }
                    break;
                case DISABLE:
                    microButton.setEnabled(false);
                    microButton.setActivated(false);
                    microButton.setVisibility(View.VISIBLE);
                    if (microLabel != null) {
                        microLabel.setVisibility(View.VISIBLE);
                        microLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorEnabled")));
                    }
                    break;
                case ACTIVATED:
                    microButton.setEnabled(true);
                    microButton.setActivated(true);
                    microButton.setVisibility(View.VISIBLE);
                    if (microLabel!= null) {
                        microLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorMain")));
                    }
                    break;
                case NOT_AVAILABLE:
                    microButton.setEnabled(false);
                    microButton.setVisibility(View.GONE);
                    if (microLabel != null) {
                        microLabel.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * This follows the same state pattern as voice talk. It also swaps the button image through
     * Glide, loading ic_sound_on only for ACTIVATED and ic_sound_off for every other handled
     * state.
     */
    private void refreshAudioListenState(CameraService.FeatureState state, String serial) {
        if (cameraService.getCurrentDevice() != null && cameraService.getCurrentDevice().getSerial().equals(serial)) {
            switch (state) {
                case ENABLE:
                    speakerButton.setEnabled(true);
                    speakerButton.setActivated(false);
                    speakerButton.setVisibility(View.VISIBLE);
                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(this, "ic_sound_off"))
                            .into(speakerButton);
                    if (speakerLabel != null) {
                        speakerLabel.setVisibility(View.VISIBLE);
                        speakerLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorEnabled")));
                    }
                    break;
                case DISABLE:
                    speakerButton.setEnabled(false);
                    speakerButton.setActivated(false);
                    speakerButton.setVisibility(View.VISIBLE);
                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(this, "ic_sound_off"))
                            .into(speakerButton);
                    if (speakerLabel != null) {
                        speakerLabel.setVisibility(View.VISIBLE);
                        speakerLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorEnabled")));
                    }
                    break;
                case ACTIVATED:
                    speakerButton.setEnabled(true);
                    speakerButton.setActivated(true);
                    speakerButton.setVisibility(View.VISIBLE);
                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(this, "ic_sound_on"))
                            .into(speakerButton);
                    if (speakerLabel!= null)
                    {
                        speakerLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorMain")));
                    }
                    break;
                case NOT_AVAILABLE:
                    speakerButton.setEnabled(false);
                    speakerButton.setVisibility(View.GONE);
                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(this, "ic_sound_off"))
                            .into(speakerButton);
                    if (speakerLabel != null) {
                        speakerLabel.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Elapsed milliseconds are shown as mm:ss, with hours dropped. For 3,725,000 ms, seconds are
     * 3725 % 60 = 5 and minutes are 62 % 60 = 2, giving "02:05". The landscape copy is updated
     * only when it exists.
     */
    private void refreshVideoRecordingTime(final long duration, String deviceSerial) {
        if (cameraService.getCurrentDevice() != null && cameraService.getCurrentDevice().getSerial().equals(deviceSerial)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int seconds = (int) (duration / 1000) % 60 ;
                    int minutes = (int) ((duration / (1000*60)) % 60);
                    @SuppressLint("DefaultLocale") String time = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                    HikCameraViewerActivity.this.durationTextView.setText(time);
                    if (durationUpTextView != null) {
                        durationUpTextView.setText(time);
                    }
                }
            });
        }
    }

    /**
     * ENABLE and DISABLE both hide the timers and unlock tabs, pager and orientation; they differ
     * only in whether the video button is clickable. ACTIVATED shows the timers, swaps to the stop
     * icon and locks all three, so the current camera cannot change mid-recording.
     */
    private void refreshVideoState(CameraService.FeatureState state, String serial) {
        if (cameraService.getCurrentDevice() != null && cameraService.getCurrentDevice().getSerial().equals(serial)) {
            switch (state) {
                case ENABLE:
                    this.durationTextView.setVisibility(View.GONE);
                    this.durationImageView.setVisibility(View.GONE);
                    if (this.durationUpImageView != null) {
                        this.durationUpImageView.setVisibility(View.GONE);
                    }
                    if (this.durationUpTextView != null) {
                        this.durationUpTextView.setVisibility(View.GONE);
                    }

                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(this, "ic_video_on"))
                            .into(videoButton);
                    videoButton.setEnabled(true);
                    if (tabLayout != null) {
                        tabLayout.unlock();
                    }
                    if (viewPager != null) {
                        viewPager.unlock();
                    }
                    ScreenHelper.unlockOrientation(HikCameraViewerActivity.this);
                    break;
                case DISABLE:
                    this.durationTextView.setVisibility(View.GONE);
                    this.durationImageView.setVisibility(View.GONE);

                    if (this.durationUpImageView != null) {
                        this.durationUpImageView.setVisibility(View.GONE);
                    }
                    if (this.durationUpTextView != null) {
                        this.durationUpTextView.setVisibility(View.GONE);
                    }

                    videoButton.setEnabled(false);
                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(this, "ic_video_on"))
                            .into(videoButton);
                    if (tabLayout != null) {
                        tabLayout.unlock();
                    }
                    if (viewPager != null) {
                        viewPager.unlock();
                    }
                    ScreenHelper.unlockOrientation(HikCameraViewerActivity.this);
                    break;
                case ACTIVATED:
                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(this, "ic_video_off"))
                            .into(videoButton);
                    this.durationTextView.setVisibility(View.VISIBLE);
                    this.durationImageView.setVisibility(View.VISIBLE);
                    if (this.durationUpImageView != null) {
                        this.durationUpImageView.setVisibility(View.VISIBLE);
                    }
                    if (this.durationUpTextView != null) {
                        this.durationUpTextView.setVisibility(View.VISIBLE);
                    }
                    videoButton.setEnabled(true);
                    if (tabLayout != null) {
                        // The lock makes the tab and pager LockListeners fire, which routes any
                        // change attempt through the warning dialog.
                        tabLayout.lock();
                    }
                    if (viewPager != null) {
                        viewPager.lock();
                    }
                    ScreenHelper.lockOrientation(HikCameraViewerActivity.this);
                    break;
            }
        }
    }

    private void refreshPrivateModeState(CameraService.FeatureState state, String serial) {
        if (cameraService.getCurrentDevice() != null && cameraService.getCurrentDevice().getSerial().equals(serial)) {

            // The error text is recomputed on every event for this device. It is visible whenever
            // the service has no player for the serial.
            liveErrorTextView.setVisibility(cameraService.hasPlayer(serial) ? View.GONE: View.VISIBLE);

            // Both failure cases deliberately fall through after their toast. ENABLE_FAIL reuses
            // the ACTIVATED drawing and ACTIVATED_FAIL reuses ENABLE, so the order of these cases
            // must be kept.
            switch (state) {
                case DISABLE:
                    privateButton.setEnabled(false);
                    privateButton.setActivated(false);
                    privateButton.setVisibility(View.VISIBLE);
                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(this, "ic_private_off"))
                            .into(privateButton);
                    if (privateLabel != null) {
                        privateLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorEnabled")));
                        privateLabel.setVisibility(View.VISIBLE);
                    }
                    break;
                case ENABLE_FAIL:
                    // Switching private mode off failed, so it stays activated
                    Toast.makeText(getApplicationContext(), RR.getString(this, "hik.live.private.action.off.fail"), Toast.LENGTH_LONG).show();
                case ACTIVATED:
                    privateButton.setEnabled(true);
                    privateButton.setActivated(true);
                    privateButton.clearColorFilter();
                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(getApplicationContext(), "ic_private_on"))
                            .into(privateButton);
                    privateButton.setVisibility(View.VISIBLE);
                    if (privateLabel != null) {
                        privateLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorMain")));
                        privateLabel.setVisibility(View.VISIBLE);
                    }
                    break;
                case ACTIVATED_FAIL:
                    // Switching private mode on failed, so it stays off
                    Toast.makeText(this, RR.getString(this, "hik.live.private.action.on.fail"), Toast.LENGTH_LONG).show();
                case ENABLE:
                    privateButton.setActivated(false);
                    privateButton.setEnabled(true);
                    privateButton.clearColorFilter();
                    Glide.with(getApplicationContext())
                            .load(RR.getMipMap(this, "ic_private_off"))
                            .into(privateButton);
                    privateButton.setVisibility(View.VISIBLE);
                    if (privateLabel != null) {
                        privateLabel.setVisibility(View.VISIBLE);
                        privateLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorEnabled")));
                    }
                    break;
                case NOT_AVAILABLE:
                    privateButton.setEnabled(false);
                    privateButton.setVisibility(View.GONE);
                    if (privateLabel != null) {
                        privateLabel.setVisibility(View.GONE);
                    }
                    break;
                // AVAILABLE_FAIL only reveals the error text and leaves the button as it was.
                case AVAILABLE_FAIL:
                    liveErrorTextView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * ENABLE shows the four direction buttons and the preset button and binds each direction to
     * the device with its EZPTZCommand. Every ENABLE replaces the previous touch and click
     * listeners. DISABLE and NOT_AVAILABLE only hide the buttons.
     */
    private void refreshPtzState(CameraService.FeatureState state, String serial) {
        HikDevice device = cameraService.getCurrentDevice();
        if (device != null && cameraService.getCurrentDevice().getSerial().equals(serial)) {

            switch (state) {
                case ENABLE:
                    leftPtzButton.setVisibility(View.VISIBLE);
                    rightPtzButton.setVisibility(View.VISIBLE);
                    upPtzButton.setVisibility(View.VISIBLE);
                    bottomPtzButton.setVisibility(View.VISIBLE);
                    movePresetButton.setVisibility(View.VISIBLE);

                    leftPtzButton.setOnTouchListener(new PtzButtonTouchListener(device, EZConstants.EZPTZCommand.EZPTZCommandLeft));
                    rightPtzButton.setOnTouchListener(new PtzButtonTouchListener(device, EZConstants.EZPTZCommand.EZPTZCommandRight));
                    upPtzButton.setOnTouchListener(new PtzButtonTouchListener(device, EZConstants.EZPTZCommand.EZPTZCommandUp));
                    bottomPtzButton.setOnTouchListener(new PtzButtonTouchListener(device, EZConstants.EZPTZCommand.EZPTZCommandDown));
                    // The preset tap uses the session values from the intent and the serial of
                    // this event, which the guard above has matched to the current device.
                    movePresetButton.setOnClickListener((v)-> {
                        new MoveToDefaultPositionTask(sessionId,systemId,baseUrl,authenticationType).execute(serial);
                    });
                    break;
                case DISABLE:
                case NOT_AVAILABLE:
                    leftPtzButton.setVisibility(View.GONE);
                    rightPtzButton.setVisibility(View.GONE);
                    upPtzButton.setVisibility(View.GONE);
                    bottomPtzButton.setVisibility(View.GONE);
                    movePresetButton.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * ACTIVATED disables the photo button, so taps during a capture do nothing. ACTIVATED_FAIL
     * shows a toast and makes it clickable again. States not listed leave the views unchanged.
     */
    private void refreshPhotoState(CameraService.FeatureState state, String serial) {
        if (cameraService.getCurrentDevice() != null && cameraService.getCurrentDevice().getSerial().equals(serial)) {

            switch (state) {
                case ENABLE:
                    photoButton.setActivated(false);
                    photoButton.setEnabled(true);
                    if (photoLabel != null) {
                        photoLabel.setVisibility(View.VISIBLE);
                        photoLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorEnabled")));
                    }
                    break;
                case DISABLE:
                    photoButton.setActivated(false);
                    photoButton.setEnabled(false);
                    if (photoLabel != null) {
                        photoLabel.setVisibility(View.VISIBLE);
                        photoLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorEnabled")));
                    }
                    break;
                case ACTIVATED:
                    photoButton.setEnabled(false);
                    photoButton.setActivated(true);
                    if (photoLabel != null) {
                        photoLabel.setVisibility(View.VISIBLE);
                        photoLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorMain")));
                    }
                    break;
                case ACTIVATED_FAIL:
                    Toast.makeText(this, RR.getString(this, "hik.live.photo.action.fail"), Toast.LENGTH_LONG).show();
                    photoButton.setActivated(false);
                    photoButton.setEnabled(true);
                    if (photoLabel != null) {
                        photoLabel.setVisibility(View.VISIBLE);
                        photoLabel.setTextColor(ContextCompat.getColor(this, RR.getColor(this, "colorEnabled")));
                    }
                    break;
            }
        }
    }
}
