package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.math.BigDecimal;

/**
 *
 * Widget that lets users select a minimum and maximum value on a given numerical range.
 * The range value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.<br />
 *
 * @param <T> The Number type of the range to be created
 *
 * @see OnRangeSeekBarChangeListener
 */
public class RangeSeekBar<T extends Number> extends ImageView {

	public static final int DEFAULT_COLOR = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
	
	public static final int MAX_ALPHA = 255;

	public static final int DEFAULT_LINE_WIDTH = 6;
	
	public static final int GREEN = 0xff00;

  public static final int DEFAULT_PADDING = 8;

	private enum Thumb {
		MIN, MAX
	}

	/**
	 * Records the boxed type of the range values so that normalized doubles can be converted back
	 * into that same type.
	 */
	private static enum NumberType {
		LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

		/**
		 * Only these exact boxed types are accepted. Any other Number throws
		 * IllegalArgumentException, and a null argument throws NullPointerException at getClass.
		 */
		public static <E extends Number> NumberType typeOf(E number) throws IllegalArgumentException {
			if (number instanceof Long) {
				return LONG;
			}
			if (number instanceof Double) {
				return DOUBLE;
			}
			if (number instanceof Integer) {
				return INTEGER;
			}
			if (number instanceof Float) {
				return FLOAT;
			}
			if (number instanceof Short) {
				return SHORT;
			}
			if (number instanceof Byte) {
				return BYTE;
			}
			if (number instanceof BigDecimal) {
				return BIG_DECIMAL;
			}

			throw new IllegalArgumentException("Number class '" + number.getClass().getName() + "' is not supported");
		}

		@SuppressWarnings("unused") // suppress Android Studio warning
		public Number toNumber(double value) {
			switch (this) {
			case LONG:
				return (long) value;
			case DOUBLE:
				return value;
			case INTEGER:
				return (int) value;
			case FLOAT:
				return (float) value;
			case SHORT:
				return (short) value;
			case BYTE:
				return (byte) value;
			case BIG_DECIMAL:
				return new BigDecimal(value);
			}
			throw new InstantiationError("can't convert " + this + " to a Number object");
		}
	}

	/**
	 * Listener forRangeSeekBar changes
	 *
	 * @param <T> The Number type the RangeSeekBar has been declared with
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean sliding);
	}

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Bitmap thumbLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_left);
  private final Bitmap thumbRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_right);
  private final Bitmap stripesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_stripes);
	
  private final Drawable backgroundDrawable = getResources().getDrawable(R.drawable.seek_background);
  
	/**
	 * These sizes are set in onMeasure and stay 0 until the first measure pass.
	 */
	private float thumbWidth;
	private float thumbHalfWidth;
	private float thumbHalfHeight;
	
	private float barHalfHeight;
	
	private float horizontalPadding;
	
	private RectF barRect = new RectF();
  private RectF thumbRect = new RectF();
  private Rect stripeSrcRect =  new Rect();
  private RectF stripeDstRect =  new RectF();
	
  private float stripeWidth;
  
	private final T absoluteMinValue, absoluteMaxValue;
	private final NumberType numberType;
	private final double minDouble, maxDouble;
	/**
	 * A null value means no seek line is drawn.
	 */
	private Float seekNormPos;
	
	/**
	 * Positions on the track, from 0 to 1. The setters keep both values in [0, 1] and keep max at
	 * least minDifference above min.
	 */
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;
	private Thumb pressedThumb = null;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;
	
	float thumbOffset;

	private int touchSlop;
	private boolean isDragging;
	private float touchDownX;
	private int activePointerId = 255;
	
	/**
	 * A normalized gap, so 0.1 means a tenth of the track.
	 */
	private float minDifference = 0f;
	
	@SuppressWarnings("unused") // suppress Android Studio warning
	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) throws IllegalArgumentException {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		minDouble = absoluteMinValue.doubleValue();
		maxDouble = absoluteMaxValue.doubleValue();
		numberType = NumberType.typeOf(absoluteMinValue);

		setFocusable(true);
		setFocusableInTouchMode(true);
		initTouchSlop();
	}
	
	/**
	 * Stops a scrolling parent from taking over the gesture once a thumb has been grabbed.
	 */
	private void disallowParentIntercept() {
	  if(getParent() != null) {
	    getParent().requestDisallowInterceptTouchEvent(true);  
	  }
	}
	
	private void drawThumb(float screenCoord, boolean pressed, boolean isLeft, Canvas canvas) {
	  thumbRect.set(screenCoord-thumbHalfWidth, getHeight()/2-thumbHalfHeight, screenCoord+thumbHalfWidth, getHeight()/2+thumbHalfHeight);
		canvas.drawBitmap(isLeft?thumbLeftBitmap:thumbRightBitmap, null, thumbRect, bitmapPaint);
	}

	/**
	 * Hit test that first looks within one thumb half-width of each centre, then within two.
	 * Returns null if neither thumb is hit. When both thumbs qualify, a touch in the right half
	 * picks MIN and one in the left half picks MAX. That way a pair pressed against an end yields
	 * the thumb that can still move away from it.
	 */
	private Thumb getThumbAt(float touchX) {
	  
	  boolean leftThumb = isInThumbRange(touchX, normalizedMinValue, 1f);
	  boolean rightThumb = isInThumbRange(touchX, normalizedMaxValue, 1f);
	  Thumb ret = null;
	  
	  if(leftThumb && rightThumb) {
	    ret = (touchX / getWidth()) > 0.5f ? Thumb.MIN : Thumb.MAX;
	  } else if(leftThumb) {
	    ret = Thumb.MIN;
	  } else if(rightThumb) {
	    ret = Thumb.MAX;
	  } else {
	    leftThumb = isInThumbRange(touchX, normalizedMinValue, 2f);
	    rightThumb = isInThumbRange(touchX, normalizedMaxValue, 2f);
	    if(leftThumb && rightThumb) {
	      ret = (touchX / getWidth()) > 0.5f ? Thumb.MIN : Thumb.MAX;
	    } else if(leftThumb) {
	      ret = Thumb.MIN;
      } else if(rightThumb) {
        ret = Thumb.MAX;
      }
	  }
		
		return ret;
	}

	private final void initTouchSlop() {
		ViewConfiguration config = ViewConfiguration.get(getContext());
    touchSlop = config.getScaledTouchSlop();
	}

	/**
	 * Decides if given x screen coordinate is within range of the given thumb.
	 * @param touchX the x screen coordinate of the touch
	 * @param normalizedThumbValue the normalized position of the thumb
	 * @param multiple multiplier applied to the thumb's half width
	 * @return true if the coordinate is in the given thumb's range, false otherwise
	 */
	private boolean isInThumbRange(float touchX, double normalizedThumbValue, float multiple) {
	  float thumbPos = normalizedToPixel(normalizedThumbValue);
    
	  return Math.abs(touchX-thumbPos) <= thumbHalfWidth*multiple;
	}

	/**
	 * Maps [0, 1] onto the track inset by horizontalPadding on each side. With width 500 and
	 * padding 20, 0.5 maps to 20 + 0.5 * 460 = 250.
	 */
	private float normalizedToPixel(double normalizedCoord) {
	  return (float)(horizontalPadding+normalizedCoord*(getWidth()-horizontalPadding*2));
	}

	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		return (T) numberType.toNumber(minDouble + normalized * (maxDouble - minDouble));
	}

	/**
	 * Inverse of normalizedToPixel, clamped to [0, 1]. Returns 0 while the view is no wider than
	 * both paddings together, including at width 0.
	 */
	private double pixelToNormalized(float screenCoord) {
	  float width = getWidth();
    if (width <= horizontalPadding * 2) {
      return 0d;
    } else {
      double result = (screenCoord-horizontalPadding)/ (width - horizontalPadding*2);
      return Math.min(1d, Math.max(0d, result));
    }
	}

  /**
   * Tracks touch events for both thumbs
   */
  private final void trackTouchEvent(MotionEvent event) {
    // The index is -1 when the active pointer is not in this event. Such events are ignored.
    final int pointerIndex = event.findPointerIndex(activePointerId);
    if(pointerIndex >=0 && pointerIndex<event.getPointerCount()) {
      final float x = event.getX(pointerIndex);

      if (Thumb.MIN.equals(pressedThumb)) {
        setNormalizedMinValue(pixelToNormalized(x));
      }
      else if (Thumb.MAX.equals(pressedThumb)) {
        setNormalizedMaxValue(pixelToNormalized(x));
      }
    }
  }

	/**
	 * Converts a given T value to normalized double.
	 * @param value the T value to normalize
	 * @return normalized double
	 */
	private double valueToNormalized(T value) {
		// The result is not clamped. Values outside the absolute range are limited only by the
		// setters.
		if (0 == maxDouble - minDouble) {
			// prevent division by zero, simply return 0.
			return 0d;
		}
		return (value.doubleValue() - minDouble) / (maxDouble - minDouble);
	}

	/**
	 * Returns whether the RangeSeekBar fires events when thumbs are dragged.
	 */
	public boolean isNotifyWhileDragging() {
		return notifyWhileDragging;
	}

	/**
	 * Returns the absolute maximum value of the range that has been set at construction time.
	 * @return The absolute maximum value of the range.
	 */
	public T getAbsoluteMaxValue() {
		return absoluteMaxValue;
	}

	/**
	 * Returns the absolute minimum value of the range that has been set at construction time.
	 * @return The absolute minimum value of the range.
	 */
	public T getAbsoluteMinValue() {
		return absoluteMinValue;
	}
	
	public Float getSeekNormPos() {
	  return seekNormPos;
	}
	
	/**
	 * Returns currently selected maximum value.
	 * @return The currently selected maximum value.
	 */
	public T getSelectedMaxValue() {
		return normalizedToValue(normalizedMaxValue);
	}

	/**
	 * Returns currently selected minimum value.
	 * @return The currently selected minimum value.
	 */
	public T getSelectedMinValue() {
		return normalizedToValue(normalizedMinValue);
	}

	void startDragging() {
		isDragging = true;
	}

	void stopDragging() {
		isDragging = false;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		backgroundDrawable.draw(canvas);
		
    // The stripes are tiled from the min thumb to the max thumb in chunks of stripeWidth. The last
    // chunk takes a proportional slice of the bitmap. With stripeWidth 30 and a span of 75, the
    // chunks are 30, 30 and 15, and the last uses half the bitmap width.
    float leftPos = normalizedToPixel(normalizedMinValue);
    float rightPos = normalizedToPixel(normalizedMaxValue);
    
    float curLeft = leftPos;
    float curRight = Math.min(leftPos+stripeWidth, rightPos);
    
    while(curLeft < rightPos) {
      
      stripeSrcRect.set(0, 0, (int)((curRight-curLeft)/stripeWidth*stripesBitmap.getWidth()), stripesBitmap.getHeight());
      // Each tile is drawn one pixel wider, so that neighbouring tiles overlap and leave no gap.
      stripeDstRect.set(curLeft, barRect.top, curRight+1, barRect.bottom);
      canvas.drawBitmap(stripesBitmap, stripeSrcRect, stripeDstRect, null);
      
      curLeft = curRight;
      curRight = Math.min(curLeft+stripeWidth, rightPos);
    }
    
    // draw min thumb
    drawThumb(leftPos, Thumb.MIN.equals(pressedThumb), true, canvas);

    // draw max thumb
    drawThumb(rightPos, Thumb.MAX.equals(pressedThumb), false, canvas);
    
    // draw seek line if needed
    if(seekNormPos != null) {
      linePaint.setColor(Color.argb(0xff, 0, 0, 0));
      // The seek line is 2.5% of the view height thick and spans the middle half of the view
      // vertically.
      linePaint.setStrokeWidth(getHeight()*0.025f);
      float seekNormPx = normalizedToPixel(seekNormPos);
      
      canvas.drawLine(seekNormPx, getHeight()*0.25f, seekNormPx, getHeight()*0.75f, linePaint);
    }
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  // get desired width
	  int width = 200;
    // Width falls back to 200 only when the spec is UNSPECIFIED. Otherwise the spec size is used
    // directly.
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      width = MeasureSpec.getSize(widthMeasureSpec);
    }

    // get desired height
    int height = thumbLeftBitmap.getHeight();

    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      // Height starts as the thumb bitmap height and may shrink to fit the spec, but never grows.
      height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
    }
    
    // setup offsets
    barHalfHeight = height*0.5f;
    // Integer division, so a height of 61 gives 30.
    thumbHalfHeight = height / 2;
    
    // Scales the thumb to the view height while keeping its aspect ratio. A 40x80 bitmap at height
    // 60 becomes 30 px wide. Half of that width is used as the track padding, so a thumb at 0 or 1
    // stays fully inside the view.
    thumbWidth = (2*thumbHalfHeight/thumbLeftBitmap.getHeight())*thumbLeftBitmap.getWidth();
    thumbHalfWidth = thumbWidth/2f;
    horizontalPadding = thumbHalfWidth;
    
    // The stripe bitmap is scaled so its height matches barHalfHeight. A 20x10 bitmap with
    // barHalfHeight 30 gives a stripeWidth of 60.
    stripeWidth = barHalfHeight/(float)stripesBitmap.getHeight()*stripesBitmap.getWidth();
    
    // The bar is barHalfHeight tall, which is half the view height, and it is vertically centred.
    barRect.set(horizontalPadding, (height-barHalfHeight)*0.5f, width-horizontalPadding, (height+barHalfHeight)*0.5f);

    backgroundDrawable.setBounds((int)barRect.left, (int)barRect.top, (int)barRect.right, (int)barRect.bottom);
    // set the measured size
    setMeasuredDimension(width, height);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable parcelable) {
		// Expects the Bundle written by onSaveInstanceState under the keys SUPER, MIN and MAX. The
		// restored values are assigned without passing through the setters.
		final Bundle bundle = (Bundle) parcelable;
		super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
		normalizedMinValue = bundle.getDouble("MIN");
		normalizedMaxValue = bundle.getDouble("MAX");
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		bundle.putParcelable("SUPER", super.onSaveInstanceState());
		bundle.putDouble("MIN", normalizedMinValue);
		bundle.putDouble("MAX", normalizedMaxValue);
		return bundle;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		int pointerIndex;

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
			activePointerId = event.getPointerId(event.getPointerCount() - 1);
      pointerIndex = event.findPointerIndex(activePointerId);
      touchDownX = event.getX(pointerIndex);
      
			pressedThumb = getThumbAt(touchDownX);

			// Only handle thumb presses.
			if (pressedThumb == null)
				return super.onTouchEvent(event);

			setPressed(true);
			invalidate();
			startDragging();
			trackTouchEvent(event);
      disallowParentIntercept();
			break;

		case MotionEvent.ACTION_MOVE:
		  
			if (pressedThumb != null) {

				if (isDragging) {
					trackTouchEvent(event);
				} else {
			    pointerIndex = event.findPointerIndex(activePointerId);
	        final float x = event.getX(pointerIndex);
	        
					// The thumb does not move until the finger travels more than touchSlop from
					// the down position.
					if (Math.abs(x - touchDownX) > touchSlop) {
						setPressed(true);
						invalidate();
						startDragging();
						trackTouchEvent(event);
						disallowParentIntercept();
					}
				}

				// Fires on every move while a thumb is held, including moves before touchSlop is
				// exceeded.
				if (notifyWhileDragging && listener != null) {
					listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), true);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (isDragging) {
				trackTouchEvent(event);
				stopDragging();
				setPressed(false);
			} else {
			  // A tap without a drag still moves the held thumb to the release position.
			  startDragging();
			  trackTouchEvent(event);
			  stopDragging();
			}
			pressedThumb = null;
			invalidate();
			if (listener != null) {
				listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), false);
			}
			break;

		// A cancel does not notify the listener. The thumbs stay where the last move left them.
		case MotionEvent.ACTION_CANCEL:
			if (isDragging) {
				stopDragging();
				setPressed(false);
			}
			invalidate();
			break;

		}
		return true;
	}
		
	/**
	 * Sets the currently selected normalized maximum value.
	 */
	public void setNormalizedMaxValue(double value) {
		// Example: with minDifference 0.1 and min 0.5, a value of 0.3 yields 0.6. When min +
		// minDifference exceeds 1, max is held at 1.
		normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue+minDifference)));
		invalidate();
	}

	public void setNormalizedMinDifference(float difference) {
	  minDifference = difference;
	  // Re-applies both setters so the current pair respects the new gap. Min is adjusted first,
	  // against the old max.
	  setNormalizedMinValue(normalizedMinValue);
	  setNormalizedMaxValue(normalizedMaxValue);
	}
	
	/**
	 * Sets the currently selected normalized minimum value.
	 */
	public void setNormalizedMinValue(double value) {
		// Example: with minDifference 0.1 and max 0.6, a value of 0.8 yields 0.5. The result never
		// goes below 0.
		normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue-minDifference)));
		invalidate();
	}
	
	/**
	 * Should the widget notify the listener callback while the user is still dragging a thumb? Default is false.
	 */
	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	/**
	 * Registers given listener callback to notify about changed selected values.
	 */
	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Sets the normalized seek line position.
	 */
	public void setSeekNormPos(Float seekNormPos) {
    this.seekNormPos = seekNormPos;
    invalidate();
  }
	
	/**
	 * Sets the currently selected maximum value. The widget will be invalidated and redrawn.
	 */
	public void setSelectedMaxValue(T value) {
		// When the absolute range has zero width, max is pinned to 1 and min to 0, whatever value
		// is passed.
		if (0 == (maxDouble - minDouble)) { // prevent division by zero
			setNormalizedMaxValue(1d);
		}
		else {
			setNormalizedMaxValue(valueToNormalized(value));
		}
	}

	/**
	 * Sets the currently selected minimum value. The widget will be invalidated and redrawn.
	 */
	public void setSelectedMinValue(T value) {
		if (0 == (maxDouble - minDouble)) { // prevent division by zero
			setNormalizedMinValue(0d);
		}
		else {
			setNormalizedMinValue(valueToNormalized(value));
		}
	}

}
