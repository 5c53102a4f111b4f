/*
 * Lets the user view a camera and confirm its orientation, reporting the outcome to the caller
 * through result codes. onCreate parses a JSON array from the launching intent, fills a HikDevice,
 * labels and wires the buttons, registers with CameraService and starts camera initialisation.
 * CameraService then calls onInitializeEnd, which makes initializePlayer place a HikCameraFragment
 * for the service's current device in the layout. PTZ feature events show or hide four direction
 * buttons that send PTZ commands while touched. Closing returns EXIT_RESULT_CODE, back returns
 * BACK_RESULT_CODE, validating returns SUCCESS_RESULT_CODE, and a parsing error returns
 * ERROR_RESULT_CODE with the message under INTENT_ERROR_MESSAGE.
 */
package com.welvera.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvera.camera.helpers.RR;
import com.welvera.camera.helpers.ScreenHelper;
import com.welvera.camera.models.HikDevice;
import com.welvera.camera.services.CameraService;
import com.welvera.camera.services.PtzButtonTouchListener;
import com.welvera.camera.tasks.FlipImageTask;
import com.videogo.openapi.EZConstants;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("unused")
public class HikCameraOrientationViewerActivity extends AppCompatActivity implements HikCameraFragment.PlayerChangeListener, CameraService.CameraServiceListener {

    public static final String TAG = "HIK_P_CameraOActivity";
    protected final static int ERROR_RESULT_CODE = 1;
    protected final static int BACK_RESULT_CODE = 3;
    protected final static int SUCCESS_RESULT_CODE = 2;
    protected final static int EXIT_RESULT_CODE = 0;
    protected final static String INTENT_ERROR_MESSAGE = "error_message";

    /**
     * Intent extra key whose value is the JSON array string read by onCreate.
     */
    public static final String HIK_ENTRY = "HIK_ENTRY";

    /**
     * Shared CameraService singleton; this activity registers as its listener in onCreate and
     * unregisters in onDestroy.
     */
    private CameraService cameraService = CameraService.Instance();

    private HikDevice device;
    /**
     * URL template with one %s slot: for base URL B and system id S it is
     * B/v3/systems/S/cameras/hik/%s/default-position/save.
     */
    private String backendUrl;
    private String token;
    private String appKey;

    private TextView titleTextView;
    private TextView detailTextView;
    private AppCompatButton validButton;
    private AppCompatButton flipButton;

    private TextView cameraTitleTextView;

    private ImageView leftPtzButton;
    private ImageView rightPtzButton;
    private ImageView upPtzButton;
    private ImageView bottomPtzButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String configurationEntry = getIntent().getStringExtra(HikCameraOrientationViewerActivity.HIK_ENTRY);
        try {
            // Expected array: 0 serial, 1 verification code, 2 system id, 3 PTZ flag, 6 to 9
            // texts, 10 session id, 11 backend URL, 12 token, 13 app key, 14 authentication type.
            // All 15 entries must exist with the right types, or a JSONException ends the activity
            // with ERROR_RESULT_CODE.
            JSONArray configuration = new JSONArray(configurationEntry);

            device = new HikDevice();
            String serial = configuration.getString(0);
            device.setSerial(serial);
            device.setVerificationCode(configuration.getString(1));
            String systemId = configuration.getString(2);
            // Only the PTZ flag comes from the array; privacy mask is fixed to false and task
            // support to true.
            device.setPtzCamera(configuration.getBoolean(3));
            device.setHasPrivacyMask(false);
            // Entries 4 and 5 are read but not used here
            configuration.getBoolean(4);
            device.setHasTaskSupport(true);
            configuration.getString(5);
            String title = configuration.getString(6);
            String detail = configuration.getString(7);
            String mirrorButtonTitle = configuration.getString(8);
            String validButtonTitle = configuration.getString(9);
            String sessionId = configuration.getString(10);
            String baseUrl = configuration.getString(11);
            token = configuration.getString(12);
            appKey = configuration.getString(13);
            String authenticationType = configuration.getString(14);

            // Camera number 1 is fixed for every device opened here.
            device.setCameraNum(1);
            backendUrl = baseUrl+"/v3/systems/"+systemId + "/cameras/hik/%s/default-position/save";

            setContentView(RR.getLayout(this, "activity_hik_camera_orientation_viewer"));

            // Portrait is requested before any camera view is set up.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Log.v(TAG, "HikCameraOrientationViewerActivity init isPortrait = " + ScreenHelper.isPortrait(this));

            findViewById(RR.getId(this, "main_close_image_view")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close reports EXIT_RESULT_CODE, unlike back, which goes through
                    // onBackPressed and reports BACK_RESULT_CODE.
                    setResult(EXIT_RESULT_CODE);
                    finish();
                }
            });
            findViewById(RR.getId(this, "main_back_image_view")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            titleTextView = findViewById(RR.getId(this, "orientation_viewer_title"));
            // Empty strings keep the texts already set by the layout, here and for the other
            // labels.
            if (! title.isEmpty()) {
                titleTextView.setText(title);
            }

            detailTextView = findViewById(RR.getId(this, "orientation_viewer_tv"));
            if (! detail.isEmpty()) {
                detailTextView.setText(detail);
            }

            leftPtzButton = findViewById(RR.getId(this, "ptw_left_image_view"));
            rightPtzButton = findViewById(RR.getId(this, "ptw_right_image_view"));
            upPtzButton = findViewById(RR.getId(this, "ptw_up_image_view"));
            bottomPtzButton = findViewById(RR.getId(this, "ptw_down_image_view"));

            flipButton = findViewById(RR.getId(this, "camera_flip_button"));
            if (! mirrorButtonTitle.isEmpty()) {
                flipButton.setText(mirrorButtonTitle);
            }

            validButton = findViewById(RR.getId(this, "camera_valid_button"));
            if (! validButtonTitle.isEmpty()) {
                validButton.setText(validButtonTitle);
            }
            // Each click starts a new FlipImageTask with the session, system, base URL and
            // authentication type, executed with the device serial.
            flipButton.setOnClickListener( view -> new FlipImageTask(sessionId, systemId, baseUrl, authenticationType).execute(serial));

            validButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(SUCCESS_RESULT_CODE);
                    finish();
                }
            });

            // The listener is registered before initialisation starts so that the service's
            // onInitializeEnd callback reaches this activity.
            cameraService.addListener(this);
            initialiseCamera();

        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing or mistyped entry lands here, so the caller gets ERROR_RESULT_CODE and
            // the JSON error text instead of the viewer.
            setResult(ERROR_RESULT_CODE, new Intent().putExtra(INTENT_ERROR_MESSAGE, e.getMessage()));
            finish();
        }

    }


    /**
     * With no devices known to the service, portrait is requested again before locking; otherwise
     * the current orientation is locked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (cameraService.getDeviceList().size() == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ScreenHelper.lockOrientation(this);
        } else {
            ScreenHelper.lockOrientation(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives BACK_RESULT_CODE.
        setResult(BACK_RESULT_CODE);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the state of whatever device the service currently holds, then stops receiving
        // its callbacks.
        cameraService.cleanDeviceState(cameraService.getCurrentDevice());
        cameraService.removeListener(this);
    }

    private void initialiseCamera() {
        cameraService.initializeCamera(getApplication(), device, token, appKey);
    }

    /**
     * Selects position 0 as the service's current device and shows it; if the service returns no
     * current device, no fragment is added.
     */
    private void initializePlayer() {
        Log.v(TAG, "Initialize device player [landscape]");
        cameraService.setupCurrentCameraPosition(0);
        HikDevice currentDevice = cameraService.getCurrentDevice();

        if (currentDevice != null) {
            Log.v(TAG, "Initialize video player. DeviceSerial = " + currentDevice.getSerial());
            final FragmentManager fragmentManager = getSupportFragmentManager();
            // Pops every back stack entry, inclusive, so no earlier fragment transaction survives
            // the replacement.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The replace is never put on the back stack, so back leaves the activity through
            // onBackPressed instead of removing the fragment.
            transaction.disallowAddToBackStack();
            // Passing true lets the fragment show playback error text.
            final HikCameraFragment fragment = HikCameraFragment.instantiate(currentDevice, true);
            transaction.replace(RR.getId(HikCameraOrientationViewerActivity.this, "main_view_fragment"), fragment);
            transaction.commit();
        }
    }

    @Override
    public void onInitializeEnd() {
        initializePlayer();
    }

    @Override
    public void onFeatureStateChanged(CameraService.Feature feature, CameraService.FeatureState featureState, String serialNumber, Object data) {
        // Only PTZ events are handled; every other feature is ignored.
        switch (feature) {
            case PTZ: refreshPtzState(featureState, serialNumber); break;
        }
    }

    /**
     * Ignores events for any serial other than the current device's; ENABLE shows the four buttons
     * and attaches new touch listeners, DISABLE and NOT_AVAILABLE hide them, and any other state
     * leaves them as they are.
     */
    private void refreshPtzState(CameraService.FeatureState ptzState, String serialNumber) {
        HikDevice hikDevice = cameraService.getCurrentDevice();
        if (hikDevice == null || ! cameraService.getCurrentDevice().getSerial().equals(serialNumber)) {
            return;
        }

        switch(ptzState) {
            case ENABLE: {
                leftPtzButton.setVisibility(View.VISIBLE);
                rightPtzButton.setVisibility(View.VISIBLE);
                upPtzButton.setVisibility(View.VISIBLE);
                bottomPtzButton.setVisibility(View.VISIBLE);
                leftPtzButton.setOnTouchListener(new PtzButtonTouchListener(hikDevice, EZConstants.EZPTZCommand.EZPTZCommandLeft));
                rightPtzButton.setOnTouchListener(new PtzButtonTouchListener(hikDevice, EZConstants.EZPTZCommand.EZPTZCommandRight));
                upPtzButton.setOnTouchListener(new PtzButtonTouchListener(hikDevice, EZConstants.EZPTZCommand.EZPTZCommandUp));
                bottomPtzButton.setOnTouchListener(new PtzButtonTouchListener(hikDevice, EZConstants.EZPTZCommand.EZPTZCommandDown));
                break;
            }
            case DISABLE:
            case NOT_AVAILABLE:
               leftPtzButton.setVisibility(View.GONE);
               rightPtzButton.setVisibility(View.GONE);
               upPtzButton.setVisibility(View.GONE);
               bottomPtzButton.setVisibility(View.GONE);
               break;
        }
    }

    /**
     * Double taps forwarded by HikCameraFragment have no effect in this activity.
     */
    @Override
    public void onPlayerDoubleTap(String cameraSerial) {

    }

    @Override
    public void onMediaSaved(CameraService.Feature feature, String path, String deviceSerial) {

    }
}
