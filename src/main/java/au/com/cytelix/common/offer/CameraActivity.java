/*
 * A barcode capture screen built on CaptureActivity. It sets the "capture" layout and links a
 * toggle button to the camera torch.
 */
package au.com.cytelix.common.offer;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import au.com.cytelix.common.component.U;

import com.google.zxing.client.android.CaptureActivity;

public class CameraActivity extends CaptureActivity {
	public int toggleBarHeight = 50;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("capture"));
		// This must run after setContentView, because it looks up camera_flash in that layout.
		setToggleBar();
	}
	private void setToggleBar() {
		ToggleButton camera_flash = (ToggleButton)findViewById(U.getId("camera_flash"));
		// The toggle starts unchecked, and each change turns the torch on or off to match it.
		camera_flash.setChecked(false);
		camera_flash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
		    @Override 
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
		    	getCameraManager().setTorch(isChecked);
		    }
			
		});
	}
}
