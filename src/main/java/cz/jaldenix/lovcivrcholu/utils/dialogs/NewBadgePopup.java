/*
 * Shows one badge, passed to the constructor, in its large form, with a button that closes the
 * dialog. onCreate finds the badge component and initializes it with the badge. show() fills the
 * component only after super.show(), which runs onCreate on first display, so the component exists
 * by then.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.BadgeComponent;

public class NewBadgePopup extends BaseDialog {

	Button b_close;
	BadgeComponent badgeComponent;
	
	Badge badge;
	
	
	public NewBadgePopup(Context context, Badge badge) {
		super(context);
		this.badge = badge;
	}

	public NewBadgePopup(Context context, int theme, Badge badge) {
		super(context, theme);
		this.badge = badge;
	}

	protected NewBadgePopup(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener, Badge badge) {
		super(context, cancelable, cancelListener);
		this.badge = badge;
	}

	 @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState, R.layout.popup_new_badge);
		badgeComponent = (BadgeComponent) findViewById(R.id.badgeComponent);
		
		b_close = (Button) findViewById(R.id.b_close);
		
		badgeComponent.setSmall(false);
		badgeComponent.initBadge(badge);
		
		
		b_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NewBadgePopup.this.dismiss();
			}
		});
		
		
	 }
	
	
	@Override
	public void show()
	{
		super.show();
		Tools.showView(view);
		badgeComponent.fillView();
	}

	@Override
	public void dismiss() 
	{
		// Hides the view before the dialog itself is dismissed, mirroring show().
		Tools.hideView(view);
		super.dismiss();
	}
	 
	 
	
	
}
