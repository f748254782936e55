/*
 * Shows a route's title, subtitle, distance, time, climb and elevation graph in a bar, with a
 * collapsible panel that an image button slides in and out. Each constructor inflates the layout
 * and looks up the child views before wiring the button, because the click listener needs
 * openFilter. setActivity stores the activity and route and fills the texts and the direction
 * section. The panel is hidden by a negative bottom margin equal to its measured height, taken in
 * the first measure pass while contentHeight is 0. showHideFilter animates that margin.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.Route;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.DirectionGraphView;

public class RouteInfoBar extends LinearLayout
{
	private Activity activity;
	private Route route;
	private LinearLayout filerLayout;
	private LinearLayout filerLayoutContent;
	private int contentHeight;

	// inner layout
	private TextView title;
	private TextView description;
	private ImageButton openFilter;


	private boolean inited = false;

	public RouteInfoBar(Context context)
	{
		super(context);
		initView();
		createEvents();
	}

	public RouteInfoBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
		createEvents();
	}

	public RouteInfoBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView();
		createEvents();
	}

	public RouteInfoBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initView();
		createEvents();
	}

	private void initView()
	{
		inflate(getContext(), R.layout.route_info_bar, this);

		// In the layout editor the layout is inflated for preview but no views are looked up;
		// createEvents and onMeasure return early there as well.
		if (isInEditMode())
		{
			return;
		}

		filerLayout = findViewById(R.id.filerLayout);
		filerLayoutContent = findViewById(R.id.filerLayoutContent);
		openFilter = findViewById(R.id.openFilter);

		title = findViewById(R.id.title);
		description = findViewById(R.id.description);
	}

	private void createEvents()
	{
		if (isInEditMode())
		{
			return;
		}

		openFilter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showHideFilter();
			}
		});
	}

	/**
	 * Zobrazi info o trase
	 */
	private void fillInfo()
	{
		title.setText(route.title);
		description.setText(route.subtitle);

		showDirectionInfo();
	}

	/**
	 * fillInfo dereferences the route at once, so route must not be null.
	 */
	public void setActivity(Activity activity, Route route)
	{
		this.activity = activity;
		this.route = route;
		fillInfo();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (isInEditMode())
		{
			return;
		}

		// After super.onMeasure the panel content has its measured height, which becomes the
		// collapsed margin; for example, content 300 px tall gives bottomMargin -300.
		if (contentHeight == 0)
		{
			filerLayoutContent.invalidate();
			contentHeight = filerLayoutContent.getMeasuredHeight();

			LinearLayout.LayoutParams params = (LayoutParams) filerLayout.getLayoutParams();

			Log.v("showHideFilter", "contentHeight:" + contentHeight);
			params.setMargins(0, 0, 0, contentHeight * -1);
			filerLayout.setLayoutParams(params);

		}
	}

	private void showHideFilter()
	{
		if (openFilter.getVisibility() == GONE)
		{
			return;
		}

		final LinearLayout.LayoutParams params = (LayoutParams) filerLayout.getLayoutParams();
		// The target depends on the current margin. At density 2, 1 dp is 2 px: a margin below -2
		// (collapsed, e.g. -300) animates to -2 (open), and anything else animates to
		// -contentHeight (closed).
		int filterMarginBottomPX = contentHeight * -1;
		int actualMargin = params.bottomMargin;
		int newBottomMargin;
		if (actualMargin < Tools.convertDpToPx(getContext(), 1) * -1) // Pokud je to vic nez 1dp, target
		// bude 1dp. Jinak bude filterMarginBottomPX
		{
			newBottomMargin = Tools.convertDpToPx(getContext(), 1) * -1;
		}
		else
		{
			newBottomMargin = filterMarginBottomPX;
		}

		Log.v("showHideFilter", "filterMarginBottomPX:" + filterMarginBottomPX +
				", actualMargin:" + actualMargin +
				", newBottomMargin:" + newBottomMargin
		);

		// Each animated value is written into the shared params and a layout is requested, so the
		// bar resizes frame by frame over 300 ms.
		ValueAnimator anim = ValueAnimator.ofInt(actualMargin, newBottomMargin);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				params.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
				RouteInfoBar.this.requestLayout();
			}
		});
		anim.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);

				// Margins at or above -10 px count as open and show the down icon; anything lower
				// shows the up icon.
				if (params.bottomMargin >= -10)
				{
					openFilter.setImageResource(R.drawable.filtr3_down);
				}
				else
				{
					openFilter.setImageResource(R.drawable.filtr3_up);
				}
			}
		});
		anim.setDuration(300);
		anim.start();
	}

	public boolean isInited()
	{
		return inited;
	}

	private void showDirectionInfo()
	{
		RelativeLayout directionInfo = findViewById(R.id.directionInfo);
		TextView directionTitle = findViewById(R.id.directionTitle);
		TextView directionDistanceTime = findViewById(R.id.directionDistanceTime);
		LinearLayout directionPitchDescent = findViewById(R.id.directionPitchDescent);
		TextView pitch = findViewById(R.id.pitch);
		TextView descent = findViewById(R.id.descent);
		ImageView directionDelete = findViewById(R.id.directionDelete);
		DirectionGraphView directionGraph = findViewById(R.id.directionGraph);
		TextView directionGraphWait = findViewById(R.id.directionGraphWait);

		// Precedence groups this as (no loaded road data AND getGpxData null) OR altitude not OK;
		// either case hides the direction section.
		if ((route.GPXRoadData == null || route.GPXRoadData.size() == 0) && route.getGpxData(this.getContext()) == null || route.hasAltitudeGPXOk() == false)
		{
			directionInfo.setVisibility(GONE);
			// contentHeight is reset on both exits so that the next onMeasure takes the panel's
			// new height and collapses it again.
			contentHeight = 0;
			return;
		}
		else
		{
			directionInfo.setVisibility(VISIBLE);
		}

		// Road data is loaded only when it is missing but a GPX source exists.
		if (((route.GPXRoadData == null || route.GPXRoadData.size() == 0) && route.getGpxData(activity) != null))
		{
			route.loadGPXData(activity);
		}

		directionTitle.setText("");
		// The string resource carries #km and #time placeholders, which are replaced by the
		// route's distance and time.
		directionDistanceTime.setText(getContext().getString(R.string.direction_km_in).replace("#km", route.distance).replace("#time", route.time));
		directionDelete.setVisibility(View.GONE);
		directionPitchDescent.setVisibility(View.GONE);
		directionGraph.setVisibility(View.GONE);
		directionGraphWait.setVisibility(View.GONE);


		// Climb, descent and the graph start hidden above and are shown only when the altitude
		// check passes.
		if (route.hasAltitudeGPXOk())
		{
			pitch.setText(Tools.roundToDecimals(route.pitch, 0) + " m");
			descent.setText(Tools.roundToDecimals(route.descent, 0) + " m");
			directionPitchDescent.setVisibility(View.VISIBLE);
			directionGraph.setData(activity, route.GPXRoadData);
			directionGraph.setVisibility(VISIBLE);
			directionGraphWait.setVisibility(GONE);
		}
		contentHeight = 0;
	}
}
