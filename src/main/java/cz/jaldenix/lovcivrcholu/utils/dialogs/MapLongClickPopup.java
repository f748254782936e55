/*
 * Offers two choices, a new peak and navigation, each on its own image. Clicking either image sets
 * its public flag and dismisses the dialog. Callers read newPeakSelected and navigationSelected
 * after the dialog closes.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cz.jaldenix.lovcivrcholu.R;

public class MapLongClickPopup extends BaseDialog {
	private ImageView new_peak;
	private ImageView navigation;

	/**
	 * Both flags start false and stay false when the dialog is closed without clicking an image.
	 */
	public boolean newPeakSelected = false;
	public boolean navigationSelected = false;

	public MapLongClickPopup(Context context) {
		super(context);
	}

	public MapLongClickPopup(Context context, int theme) {
		super(context, theme);
	}

	protected MapLongClickPopup(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.map_long_click_popup);

		new_peak = findViewById(R.id.new_peak);
		navigation = findViewById(R.id.navigation);

		new_peak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newPeakSelected = true;
				dismiss();
			}
		});

		navigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				navigationSelected = true;
				dismiss();
			}
		});
	}

	/**
	 * This forwards to the base show only and does not call Tools.showView.
	 */
	public void show() {
		super.show();
	}
}
