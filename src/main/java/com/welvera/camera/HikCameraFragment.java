/*
 * Shows one camera's live stream in a TextureView, driven by an EZPlayer built from the device
 * passed in the fragment arguments. onCreate creates the player and routes its status messages to
 * handleMessage through a Handler. Once the TextureView's surface exists,
 * onSurfaceTextureAvailable hands it to the player and registers the player with the shared
 * CameraService. Video-size messages and surface-size callbacks both feed updatePlayerSize, which
 * resizes the view only when both sizes are known. CameraService private-mode events for this
 * device toggle an overlay, and a double tap on the container is forwarded to the host, which must
 * implement PlayerChangeListener.
 */
package com.welvera.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.welvera.camera.controls.ExtendedTextureView;
import com.welvera.camera.helpers.MessageHelper;
import com.welvera.camera.helpers.RR;
import com.welvera.camera.models.HikDevice;
import com.welvera.camera.models.Size;
import com.welvera.camera.services.CameraService;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZPlayer;

import java.security.InvalidParameterException;

@SuppressWarnings("unused")
public class HikCameraFragment extends Fragment implements TextureView.SurfaceTextureListener,
        Handler.Callback, CameraService.CameraServiceListener {

    public final static String TAG = "HIK_P_CameraFragment";

    /**
     * Argument key for the device parcel; instantiate writes it and onCreate reads it back.
     */
    public final static String CAMERA_PARCEL = "CAMERA_PARCEL";

    /**
     * Argument key deciding whether playback failures show text; onCreate defaults it to true when
     * absent.
     */
    private final static String ARG_SHOW_ERROR = "ARG_SHOW_ERROR";

    private ExtendedTextureView playerSurfaceView;

    private View cameraSurfaceViewContainer;

    private ImageView cameraImageView;

    private TextView informationTextView;

    private View inPrivateLayout;

    private EZPlayer player;

    private HikDevice device;

    private Handler playerHandler;

    private SurfaceHolder surfaceHolder;

    /**
     * Last video resolution reported by message 134; null until the first report arrives.
     */
    private Size cameraSize;

    private boolean showError;

    /**
     * Current TextureView size from the surface callbacks; null until the surface becomes
     * available.
     */
    private Size playerSurfaceViewSize;

    /**
     * Last private-mode state applied to the overlay, starting at NOT_AVAILABLE so that a first
     * ACTIVATED event counts as a change and shows it.
     */
    private CameraService.FeatureState privateState = CameraService.FeatureState.NOT_AVAILABLE;

    private PlayerChangeListener listener;

    private SurfaceTexture surfaceTexture;

    /**
     * Puts the device and error flag in the fragment arguments, which Android restores when it
     * recreates the fragment, so onCreate can always read them from there.
     */
    public static HikCameraFragment instantiate(HikDevice device, boolean showError) {
        HikCameraFragment fragment = new HikCameraFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(CAMERA_PARCEL, device);
        bundle.putBoolean(ARG_SHOW_ERROR, showError);
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface PlayerChangeListener {
        void onPlayerDoubleTap(String cameraSerial);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (PlayerChangeListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement PlayerChangeListener");
        }
    }

    /**
     * Throws InvalidParameterException when no arguments were set, so the fragment must come from
     * instantiate or equivalent arguments.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle == null) {
            throw new InvalidParameterException("Need device information to start HikCameraFragment.");
        }

        device = bundle.getParcelable(CAMERA_PARCEL);
        showError = bundle.getBoolean(ARG_SHOW_ERROR, true);

        // Registers for feature events before the player exists; onDestroy removes this
        // registration.
        CameraService.Instance().addListener(this);

        player = EZGlobalSDK.getInstance().createPlayer(device.getSerial(), device.getCameraNum());
        // Handler(this) binds to the looper of the thread running onCreate, the main thread, so
        // player messages reach handleMessage there and may touch views.
        playerHandler = new Handler(this);
        player.setHandler(playerHandler);

        // An empty validation code means no verify code is passed to the player.
        if (! device.getValidationCode().isEmpty()) {
            player.setPlayVerifyCode(device.getValidationCode());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(RR.getLayout(getContext(), "fragment_hik_camera_view"), container, false);
        playerSurfaceView = view.findViewById(RR.getId(getContext(), "camera_surface_view"));
        cameraImageView = view.findViewById(RR.getId(getContext(), "camera_image_view"));
        informationTextView = view.findViewById(RR.getId(getContext(), "information_text_view"));
        cameraSurfaceViewContainer = view.findViewById(RR.getId(getContext(), "camera_surface_view_container"));
        inPrivateLayout = view.findViewById(RR.getId(getContext(), "camera_in_private_container"));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The player only gets a surface once onSurfaceTextureAvailable fires for this listener.
        playerSurfaceView.setSurfaceTextureListener(this);

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onPlayerDoubleTap(device.getSerial());
                }
                return super.onDoubleTap(e);
            }
        });

        cameraSurfaceViewContainer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Consuming every event keeps the whole touch sequence coming to this view, which
                // the detector needs to recognise the second tap of a double tap.
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns true for the six handled codes; any other code is logged as an error and returns
     * false.
     */
    @Override
    public boolean handleMessage(Message message) {
        Log.v(TAG, "Message received for device " + device.getName() + " with message : " + message.toString() + " [data = " + message.getData() + "]");

        switch (message.what) {
            case 102: // MSG_REALPLAY_PLAY_SUCCESS
                // Registers the player only if none is stored for this serial, since
                // onSurfaceTextureAvailable may already have done so.
                if (! CameraService.Instance().hasPlayer(device.getSerial())) {
                    CameraService.Instance().setPlayer(device.getSerial(), player);
                }

                Log.v(TAG, "Message received MSG_REALPLAY_PLAY_SUCCESS");
                informationTextView.setVisibility(View.GONE);
                return true;
            case 103: // MSG_REALPLAY_PLAY_FAIL
                // When the failure text contains this code, the service switches the device to
                // private mode instead; no error is shown and the stored player is left as it is.
                if (message.obj.toString().contains("errorCode=390037")) {
                    CameraService.Instance().startPrivateMode(device.getSerial());
                } else {
                    if (showError) {
                        informationTextView.setVisibility(View.VISIBLE);
                        informationTextView.setText(MessageHelper.getErrorMessage(message));
                    }

                    // For any other failure the service's player entry for this serial is cleared,
                    // even when showError hides the message.
                    CameraService.Instance().setPlayer(device.getSerial(), null);
                    Log.v(TAG, "Message received MSG_REALPLAY_PLAY_FAIL");
                }

                return true;
            case 133: // MSG_REALPLAY_STOP_SUCCESS
                Log.v(TAG, "Message received MSG_REALPLAY_STOP_SUCCESS");
                return true;
            case 113: { // MSG_REALPLAY_VOICETALK_SUCCESS
                Log.v(TAG, "Message received MSG_REALPLAY_VOICETALK_SUCCESS");
                // Mute the camera sound
                CameraService.Instance().closeSound(device.getSerial());
                return true;
            }
            case 114: { // MSG_REALPLAY_VOICETALK_FAIL
                Log.v(TAG, "Message received MSG_REALPLAY_VOICETALK_FAIL");
                // Resume the camera sound
                CameraService.Instance().openSound(device.getSerial());
                return true;
            }
            case 134: { // MSG_VIDEO_SIZE_CHANGED
                // Resizes only on a real change: if 1920x1080 is reported twice, the second report
                // leaves cameraSize and the layout untouched.
                Size newCameraSize = MessageHelper.getSize(message);

                if (cameraSize == null || ! cameraSize.equals(newCameraSize)) {
                    cameraSize = newCameraSize;
                    updatePlayerSize();
                }

                Log.v(TAG, "Message received MSG_VIDEO_SIZE_CHANGED");
                return true;
            }
        }

        Log.e(TAG, "Message received no handled" + message.toString() + " [data = " + message.getData() + "]");
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the service's state for this device, stops feature callbacks and drops the stored
        // player for this serial.
        Log.v(TAG, "Destroy for : " + device.getName());
        CameraService.Instance().cleanDeviceState(device);
        CameraService.Instance().removeListener(this);

        if (device != null) {
            CameraService.Instance().setPlayer(device.getSerial(), null);
        }
    }

    /**
     * Does nothing until both the video size and the view size are known, so whichever of message
     * 134 or the surface callback arrives second triggers the resize.
     */
    private void updatePlayerSize() {
        if (cameraSize != null && playerSurfaceViewSize != null) {
            Log.v(TAG, "Update player size for : " + device.getName());
            // The cast requires the TextureView's parent to be a ConstraintLayout; another parent
            // would throw ClassCastException.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playerSurfaceView.getLayoutParams();
            Size size = Size.getCameraSizeInLayout(cameraSize, playerSurfaceViewSize);
            // Size.getCameraSizeInLayout derives the target from both sizes, and the cast to int
            // turns it into pixel dimensions for the layout params.
            layoutParams.width = (int) size.getWidth();
            layoutParams.height = (int) size.getHeight();
            playerSurfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Records the view size, gives the surface to the player, stores the player in the service and
     * tries a resize, which only takes effect if a video size has already been reported.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        playerSurfaceViewSize = new Size(width, height);
        player.setSurfaceEx(surface);
        CameraService.Instance().setPlayer(device.getSerial(), player);
        updatePlayerSize();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        playerSurfaceViewSize = new Size(width, height);
        surfaceTexture = surface;
        updatePlayerSize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.v(TAG, "SurfaceDestroyed for : " + device.getName());
        // Returning true lets TextureView release the SurfaceTexture, which nothing reuses.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onInitializeEnd() {

    }

    /**
     * Events are dropped while the fragment is not visible or when they concern another serial,
     * and dropped events are not replayed later.
     */
    @Override
    public void onFeatureStateChanged(CameraService.Feature feature, CameraService.FeatureState featureState, final String deviceSerial, Object data) {
        if (! isVisible()) {
            return;
        }

        if (! deviceSerial.equals(device.getSerial())) {
            return;
        }

        if (feature == CameraService.Feature.PRIVATE_MODE) {
            Log.v(TAG, "Private mode state changed : " + featureState.name());

            // The overlay changes only on a new state; ACTIVATED shows it and every other state
            // hides it.
            if (privateState != featureState) {
                privateState = featureState;

                if (featureState == CameraService.FeatureState.ACTIVATED) {
                    inPrivateLayout.setVisibility(View.VISIBLE);
                } else {
                    inPrivateLayout.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void onMediaSaved(CameraService.Feature feature, String path, String deviceSerial) {

    }
}
