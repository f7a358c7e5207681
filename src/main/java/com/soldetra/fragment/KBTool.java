/*
 * Shows one toggle bound to KBConfig's baby-mode flag. It reads the flag when the view is built
 * and writes it back on every change.
 */
package com.soldetra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.soldetra.activity.R;
import com.soldetra.config.KBConfig;

/**
 * The tools tab: the switch between baby mode and adult mode, the mode KBFetalMusic's baby-mode
 * button hands to KBRecordWave.
 */
public class KBTool extends Fragment implements CompoundButton.OnCheckedChangeListener {

	private ToggleButton mSelectModeSwitch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_tool, null);

		mSelectModeSwitch = (ToggleButton) view.findViewById(R.id.tool_select_mode_switch);
		mSelectModeSwitch.setChecked(KBConfig.getBabyMode());
		// Attached after setChecked, so loading the stored state does not echo a write back to
		// KBConfig.
		mSelectModeSwitch.setOnCheckedChangeListener(this);
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked means baby mode, unchecked means adult mode.
		KBConfig.setBabyMode(isChecked);
	}
}
