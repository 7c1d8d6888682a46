/*
 * An ImageView that works as a touch-driven dial and shows its angle as a filled pie sector.
 * onSizeChanged records the size and calls initialize, which installs the touch listener. Touches
 * are turned into angles by getTheta, stored as the knob angle, and reported to the registered
 * listener. onDraw uses that stored angle and the colours from setColors to paint a back circle,
 * the progress sector and an inner disc, then rotates the canvas before the image is drawn.
 */
package sk.dorvaro.newintervaltimerad1.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import sk.dorvaro.newintervaltimerad1.R;

public class RotaryKnobView extends ImageView {

	/**
	 * Set only in onSizeChanged, so getTheta and onDraw place the centre at 0,0 before the first
	 * layout.
	 */
	private int width, height;
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		initialize();
	}

	int progressColor;
	int backCircleColor;
	int innerCircleColor;
	public interface RotaryKnobListener {

		/**
		 * arg is the signed change in degrees since the previous touch, within [-180, 180]; angle
		 * is the new knob angle in [0, 360).
		 */
		void onKnobChanged(float arg, float angle);

	}

	boolean drawBackground = false;
	Bitmap background;
	public RotaryKnobView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public RotaryKnobView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public RotaryKnobView(Context context) {
		super(context);
	}

	private RotaryKnobListener listener;

	public void setKnobListener(RotaryKnobListener l) {
		listener = l;
	}

	private float angle = 0;

	// Angle of the point around the view centre, in degrees within [0, 360)
	private float getTheta(float x, float y) {
		float sx = x - (width / 2.0f);
		float sy = y - (height / 2.0f);

		// A touch exactly at the centre gives length 0, and the result is then NaN.
		float length = (float) Math.sqrt(sx * sx + sy * sy);
		float nx = sx / length;
		float ny = sy / length;
		// atan2 measures from the +x axis with y growing downward, so 0 is right of centre and 90
		// is straight below it.
		float theta = (float) Math.atan2(ny, nx);

		final float rad2deg = (float) (180.0f / Math.PI);
		float theta2 = theta * rad2deg;
		if (theta2 < 0) {
			theta2 += 360.0;
		}
		return theta2;

	}
	/**
	 * Angle of the last handled touch; each move is measured against it.
	 */
	private float theta_old = 0;
	boolean locked = false;
	public void initialize() {
		this.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (!locked){
					int act = event.getAction();
					switch (act & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						float x = event.getX(0);
						float y = event.getY(0);
						// A press only records the starting angle and does not notify the
						// listener.
						theta_old = getTheta(x, y);
						break;
					case MotionEvent.ACTION_MOVE:
						invalidate();
						float xx = event.getX(0);
						float yy = event.getY(0);
						float theta_newInside = getTheta(xx, yy);
						// The difference is wrapped into [-180, 180], so moving across 0/360
						// (for example from 359 to 1) reports 2.
						float theta_Diff = theta_newInside - theta_old;
						if (theta_Diff > 180) {
							theta_Diff -= 360;
						} else if (theta_Diff < -180) {
							theta_Diff += 360;
						}
						theta_old = theta_newInside;
						// Adding 90 puts zero at the top: a touch straight above the centre has
						// theta 270, so 360 is stored and 0 is reported.
						angle = theta_old + 90;
						notifyListener(theta_Diff, angle % 360);
						break;
					}
				}
				// Returning true while unlocked keeps the following move events of the gesture
				// coming; when locked, nothing is consumed.
				return !locked;
			}
		});
	}

	private void notifyListener(float arg, float angle) {
		if (listener != null) {
			listener.onKnobChanged(arg, angle);

		}
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}
	public float getAngle(){
		return angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		// The bitmap is decoded once, on first draw, and scaled to a square the height of the
		// view.
		if (background == null && drawBackground ){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			background = BitmapFactory.decodeResource(getResources(), R.drawable.jog_back3,opts);
	        background =
	            Bitmap.createScaledBitmap
	            (background, getHeight(), getHeight(), true);
		}
		p.setAntiAlias(true);
		// Rotate so that the progress arc starts at the top
		canvas.rotate(-90, width / 2, height / 2);
		float radius = 0;
		Path p2 = new Path();
		if (getHeight() > getWidth()){
			radius = getWidth() / 2 - 5;
		}
		else {
			radius = getHeight() / 2 - 5;
		}
				
		p2.addCircle(width, height, radius, Path.Direction.CW);
		p.setStrokeWidth(5);
		p.setStyle(Paint.Style.FILL);
		float center_x = width / 2;
		float center_y = height / 2;
		p.setColor(backCircleColor);
		canvas.drawCircle(center_x, center_y, radius - 4, p);
		p.setColor(progressColor);
		
		RectF oval = new RectF();
		oval.set(center_x - radius, center_y - radius, center_x + radius, center_y + radius);
		float sweep;
		// Touch angles lie in [90, 450), so 400 becomes a 40 degree sweep; exactly 360 draws no
		// sector.
		if (angle > 360) {
			sweep = angle - 360;
		} else {
			sweep = angle;
		}
		if (sweep == 360){
			sweep = 0;
		}
		canvas.drawArc(oval, 0, sweep, true, p);
		p.setColor(innerCircleColor);
		if (getHeight() > getWidth()){
			// A disc a quarter of the smaller side plus 2 covers the centre and leaves the sector
			// visible as a ring.
			canvas.drawCircle(center_x, center_y, (getWidth() / 4) + 2, p);
		}
		else {
			canvas.drawCircle(center_x, center_y, (getHeight() / 4) + 2, p);
		}
		
		if (drawBackground){
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	        canvas.drawBitmap(background, 0, 0, p);       
		}
		// The earlier -90 turn is still applied, so the image ends up rotated by angle minus 90.
		canvas.rotate(angle, width / 2, height / 2);
		super.onDraw(canvas);
		
	}

	

	/**
	 * The arguments are colour resource ids, resolved once when this is called.
	 */
	public void setColors(Context context, int color, int innerColor, int backCircleColor){
		this.progressColor = context.getResources().getColor(color);
		this.innerCircleColor = context.getResources().getColor(innerColor);
		this.backCircleColor = context.getResources().getColor(backCircleColor);
	}
	
	
	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

}
