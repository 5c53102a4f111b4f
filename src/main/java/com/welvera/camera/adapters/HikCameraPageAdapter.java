package com.welvera.camera.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welvera.camera.HikCameraFragment;
import com.welvera.camera.services.CameraService;

/**
 * One HikCameraFragment page per device of the CameraService's list, in list order.
 */
public class HikCameraPageAdapter extends FragmentStatePagerAdapter {

	private final boolean showError;

	public HikCameraPageAdapter(FragmentManager fragmentManager, boolean showError) {
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.showError = showError;
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
		return HikCameraFragment.instantiate(CameraService.Instance().getDeviceList().get(position), showError);
	}

	@Override
	public int getCount() {
		return CameraService.Instance().getDeviceList().size();
	}

	/** The device list is replaced on each start, so pages are always rebuilt on a change. */
	@Override
	public int getItemPosition(@NonNull Object object) {
		return POSITION_NONE;
	}
}
