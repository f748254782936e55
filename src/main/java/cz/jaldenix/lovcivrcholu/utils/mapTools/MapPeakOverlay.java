/*
 * Draws a panorama of peaks: each place becomes a filled mountain silhouette, placed across the
 * view by its compass bearing from the user relative to the device azimuth and placed vertically
 * by its height against the tallest peak. A stacked list of name labels is joined to the summits
 * by lines. setData reads the view size, so it needs a laid-out view and must run before drawing.
 * It trims the list to the label rows that fit, keeps one PeakHolder per place id and fixes the
 * angle-to-pixel scale. onDraw then has each holder compute its position, draws the silhouettes,
 * and draws the labels in a second pass.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.HashMap;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class MapPeakOverlay extends View
{
	private static final String TAG = "MapPeakOverlay";

	private List<Place> peaks;
	private float azimut;
	private GeoPoint locU;

	private HashMap<Long, PeakHolder> peakHolders;

	private Paint paintDraw;
	private Paint paintText;

	private double HFOVDEG;
	/**
	 * fov.x is the horizontal spread in degrees that is mapped across the full view width.
	 */
	private PointF fov;

	/**
	 * Pixels per degree and the visible angle window, all offset by 360 so they compare directly
	 * with PeakHolder angles, which carry the same offset.
	 */
	float angleToPx;
	float minAngle;
	float centerAngle;
	float maxAngle;

	float xCenter = getWidth() / 2;

	float maxHeight = 0;
	float minHeight = Float.MAX_VALUE;

	int lineHeight;
	int textCounter = 0;


	public MapPeakOverlay(Context context)
	{
		super(context);
		init();
	}

	public MapPeakOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MapPeakOverlay(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	public MapPeakOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * In the layout editor nothing is built, so fov and both paints stay null there.
	 */
	private void init()
	{
		if (isInEditMode())
		{
			return;
		}

		fov = new PointF();
		fov.x = 65f;
		fov.y = 55f;

		paintText = new Paint();
		paintText.setColor(Color.BLACK);
		paintText.setStrokeWidth(Tools.convertDpToPx(getContext(), 1));
		paintText.setTextSize(Tools.convertDpToPx(getContext(), 14));

		paintDraw = new Paint();
		paintDraw.setColor(Color.RED);
		paintDraw.setStrokeWidth(Tools.convertDpToPx(getContext(), 1));
	}

	public void setData(List<Place> peaks, float azimut, GeoPoint location)
	{
		this.peaks = peaks;
		this.azimut = azimut;
		this.locU = location;

		if (peakHolders == null)
		{
			peakHolders = new HashMap<>();
		}

		lineHeight = (int) (paintText.getTextSize() + 3);

		// Rows that fit in 80% of the height, each row taking 1.5 line heights. Height 1000 with
		// lineHeight 40 gives 1000/60 = 16 by integer division, times 0.8 = 12.8, cast to 12. A
		// height of 0 gives 0 and empties the list.
		int freeSpace = (int) (getHeight() / (lineHeight + (lineHeight / 2)) * 0.8f);
		if (peaks.size() > freeSpace)
		{
			this.peaks = peaks.subList(0, freeSpace);
		}

		// Min. a max. výška
		if (peakHolders.values().size() == peaks.size())
		{
			// Holders are reused only when the count matches and every id is present; otherwise
			// they are rebuilt. maxHeight and minHeight are widened here and reset on a rebuild.
			for (Place peak : peaks)
			{
				if (peakHolders.containsKey(peak.id))
				{
					widenHeights(peak);
				}
				else
				{
					createHolders(peaks);
					break;
				}
			}
		}
		else
		{
			// Both branches build from the untrimmed parameter list, so holders and the min/max
			// heights also cover peaks cut off by freeSpace.
			createHolders(peaks);
		}

		// Example: azimut 90 with fov.x 65 gives minAngle 417.5, centerAngle 450 and maxAngle
		// 482.5, so a 650 px wide view gets angleToPx 10.
		minAngle = azimut - (fov.x / 2) + 360;
		centerAngle = azimut + 360;
		maxAngle = azimut + (fov.x / 2) + 360;

		angleToPx = (getWidth()) / (maxAngle - minAngle);
		xCenter = getWidth() / 2;
	}

	private void createHolders(List<Place> peaks)
	{
		// A fresh map drops the holders of places that are no longer in the list.
		peakHolders = new HashMap<Long, PeakHolder>();
		maxHeight = 0;
		minHeight = Float.MAX_VALUE;
		for (Place peak : peaks)
		{
			peakHolders.put(peak.id, new PeakHolder(peak));
			widenHeights(peak);
		}
	}

	private void widenHeights(Place peak)
	{
		if (peak.height > maxHeight)
		{
			maxHeight = peak.height;
		}
		if (peak.height < minHeight)
		{
			minHeight = peak.height;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (peaks == null)
		{
			super.onDraw(canvas);
		}
		else
		{
			textCounter = 0;

			int i = 0;
			// Drawn from the last peak to the first, so the first entries are painted last and
			// overlap the others.
			for (i = peaks.size() - 1; i >= 0; i--)
			{
				Place peak = peaks.get(i);
				if (peakHolders.get(peak.id) != null)
				{
					peakHolders.get(peak.id).calculate(locU, getHeight(), maxHeight, minAngle, angleToPx);

					paintDraw.setStrokeWidth(4);
					// Colour depends on the list index and is stored in the holder, so the label
					// box and leader line drawn in the second pass match this shape.
					setPaintColor(paintDraw, i, peaks.size());
					paintDraw.setStyle(Paint.Style.FILL_AND_STROKE);
					paintDraw.setAntiAlias(true);
					Point peakTop = drawMountainShape(canvas, peakHolders.get(peak.id).getxRaw(), peakHolders.get(peak.id).getHeight());
					peakHolders.get(peak.id).peakTopPoint = peakTop;
					peakHolders.get(peak.id).color = paintDraw.getColor();
				}
			}

			// Titulky se vykreslují až po vykreslení všech vrcholů, aby je žádný vrchol nepřekryl
			if (peakHolders != null)
			{
				for (i = peaks.size() - 1; i >= 0; i--)
				{
					Place peak = peaks.get(i);
					if (peakHolders.get(peak.id) != null)
					{
						paintDraw.setColor(peakHolders.get((long) peak.id).color);
						drawText(canvas, peak, peakHolders.get(peak.id).peakTopPoint, lineHeight);
					}
				}
			}
		}
	}

	private Point drawMountainShape(Canvas canvas, float xRaw, float height)
	{
		// Five-point outline: a 500 px base on the bottom edge, shoulders 100 px either side at
		// half the distance from summit to bottom, and the apex at the summit. With view height
		// 800 and summit y 400, the shoulders sit at y 600.
		Point p1 = new Point((int) (xRaw - 250), getHeight());
		Point p2 = new Point((int) (xRaw - 100), getHeight() - (int) ((getHeight() - height) / 2));
		Point p3 = new Point((int) (xRaw), (int) height);
		Point p4 = new Point((int) (xRaw + 100), getHeight() - (int) ((getHeight() - height) / 2));
		Point p5 = new Point((int) (xRaw + 250), getHeight());

		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p3.x, p3.y);
		path.lineTo(p4.x, p4.y);
		path.lineTo(p5.x, p5.y);
		path.close();

		canvas.drawPath(path, paintDraw);

		return p3;
	}

	private void drawMountainShapeShade(Canvas canvas, float xRaw, float height)
	{
		// Same outline as drawMountainShape, but stroked in gray with its own Paint so paintDraw
		// is left untouched.
		Paint p = new Paint();
		p.setColor(Color.GRAY);
		p.setStyle(Paint.Style.STROKE);

		Point p1 = new Point((int) (xRaw - 250), getHeight());
		Point p2 = new Point((int) (xRaw - 100), getHeight() - (int) ((getHeight() - height) / 2));
		Point p3 = new Point((int) (xRaw), (int) height);
		Point p4 = new Point((int) (xRaw + 100), getHeight() - (int) ((getHeight() - height) / 2));
		Point p5 = new Point((int) (xRaw + 250), getHeight());

		Path path = new Path();
		path.moveTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p3.x, p3.y);
		path.lineTo(p4.x, p4.y);
		path.lineTo(p5.x, p5.y);
		path.close();

		canvas.drawPath(path, p);
	}

	private void drawText(Canvas canvas, Place peak, Point peakTopPoint, int lineHeight)
	{
		Rect rect = new Rect();
		paintText.getTextBounds(peak.title, 0, peak.title.length(), rect);

		RectF rectF = new RectF(rect);
		rectF.left = 0;
		rectF.right += 30;
		// Rows are 2*lineHeight+1 apart and 1.5 lineHeight tall: with lineHeight 40, row 0 spans
		// 0–60 and row 1 starts at 81. textCounter counts the labels drawn in this pass, so the
		// last peak in the list gets the top row.
		rectF.top = (lineHeight * textCounter) + (lineHeight + 1) * textCounter;
		rectF.bottom = (rectF.top + (lineHeight * 2)) - lineHeight / 2;

		canvas.drawRoundRect(rectF, 5, 5, paintDraw);
		// Leader line runs from the box's right edge, half a line down, to the summit point
		// returned by drawMountainShape.
		canvas.drawLine(rectF.right, rectF.top + (lineHeight / 2), peakTopPoint.x, peakTopPoint.y, paintDraw);

		canvas.drawText(peak.title, rectF.left + 15, rectF.top + lineHeight, paintText);
		textCounter++;
	}

	private void setPaintColor(Paint paint, int i, int size)
	{
		// 255/size is integer division. With 4 peaks the step is 63: indices 0, 1 and 2 give blue
		// 128, 191 and 254 at green 128. Index 3 gives 317, wraps to 61 and becomes green 189 with
		// blue 255.
		int n = 255 / size * i;
		n += 128;
		if (n > 255)
		{
			n -= 256;
			paint.setColor(Color.rgb(0, 128 + n, 255));
		}
		else
		{
			paint.setColor(Color.rgb(0, 128, n));
		}
	}
}
