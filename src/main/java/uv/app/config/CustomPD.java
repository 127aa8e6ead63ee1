package uv.app.config;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a request runs.
 */
public class CustomPD extends ProgressDialog {

	public CustomPD(Context context) {
		super(context);
		setMessage("Please wait...");
		setCancelable(false);
	}
}
