/*
 * An ImageView that sizes itself to its drawable's proportions, with an optional cap taken from a
 * scaled ancestor. The constructor reads a fit bit mask, an ancestor id and width and height
 * ratios from styled attributes. onMeasure works out the space left inside the padding and clamps
 * it to the chosen ancestor's size times the ratios. It then computes an exact width, height or
 * both from the drawable's intrinsic size and passes EXACTLY specs to ImageView.onMeasure. With no
 * drawable, no fit bit or a non-positive intrinsic dimension, the incoming specs pass through
 * unchanged.
 */
package com.alneRia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Taken from bits 1 and 2 of the fit mask; when both are set, the image is scaled to fit
	 * inside both available dimensions.
	 */
	private final boolean fitWidth;
    private final boolean fitHeight;
	private final int parentId;
    /**
     * Fractions of the ancestor's size used as an upper bound, both 1.0 by default; while both
     * stay 1.0 the ancestor lookup is skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read by index into R.styleable.AspectRatioImageView, so indices 0 to 3 must
     * match that styleable's order; the TypedArray is recycled only after every value has been
     * copied into the final fields.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read in the styleable attributes and get their values. 
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 
        															defStyle, 0);
        // "fit" is a bit mask: 1 = width, 2 = height
        int fitMods = typedArray.getInt(0, 0);
        fitWidth  = (fitMods & 1) == 1;
        fitHeight = (fitMods & 2) == 2;
        parentId = typedArray.getResourceId(2, 
											View.NO_ID);
        widthRatio = (double) typedArray.getFloat(3, 
												1.0f);
        heightRatio = (double) typedArray.getFloat(1, 
												1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        @SuppressWarnings("unused")
		int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
		int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        final int paddingWidth = 
        		getPaddingLeft() + getPaddingRight();
        final int paddingHeight = 
        		getPaddingTop() + getPaddingBottom();

        // Space left for the image inside the padding; this is negative when the padding exceeds
        // the spec size.
        double adjDaddyWidth = 
				MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double adjDaddyHeight = 
				MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // See if we can fit the image into a container element
        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))){
        	View daddy = (View) getParent();
        	ViewGroup.LayoutParams dlp = null;
        	// Walks up the view tree to the first ancestor with the configured id; reaching a
        	// parent that is not a View ends the search without any clamping.
        	while (daddy != null) {
        		if (daddy.getId() == parentId){
        			if (((dlp = daddy.getLayoutParams()) != null)){
        				double daddyWidth;
        				double daddyHeight;
    	        		// A positive layout width is a fixed pixel size and is preferred;
    	        		// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
    	        		// measured width is used instead, e.g. measured 1000, widthRatio 0.5 and
    	        		// padding 20 give 480.
    	        		if(dlp.width > 0) {
    	        			daddyWidth = (double) dlp.width * widthRatio - paddingWidth;
    	        		} else {
    	        			daddyWidth = (double) daddy.getMeasuredWidth() * widthRatio 
    	        																- paddingWidth;
    	        		}
    	        		if(dlp.height > 0) {
    	        			daddyHeight = (double) dlp.height * heightRatio - paddingHeight;
    	        		} else {
    	        			daddyHeight = (double) daddy.getMeasuredHeight() * heightRatio 
    	        																- paddingHeight;
    	        		}

    	        		// Never grow beyond the container's scaled size
    	        		if ((daddyWidth > 0.0) && (adjDaddyWidth > daddyWidth)){
    	        			adjDaddyWidth = daddyWidth;
    	        		}
    	        		if ((daddyHeight > 0.0) && (adjDaddyHeight > daddyHeight)){
    	        			adjDaddyHeight = daddyHeight;
    	        		}
    	        	}
        			// The search stops at the first matching ancestor even when it has no layout
        			// params.
        			break;
        		}
        		daddy = (daddy.getParent() instanceof View) ? (View) daddy.getParent() : null;
        	}
        }

        Drawable d = getDrawable();

        if (d != null) {
        	if (fitWidth && fitHeight){
	            double w = d.getIntrinsicWidth();
	            double h = d.getIntrinsicHeight();
	            if ((w > 0) && (h > 0)){
	            	// The smaller factor keeps both bounds: a 200x100 drawable in 480x300 gives
	            	// min(2.4, 3.0) = 2.4, so 480x240 plus padding. Math.abs turns negative
	            	// available space into a positive factor.
	            	double scaleFactor = Math.min(Math.abs(adjDaddyWidth/w), 
	            									Math.abs(adjDaddyHeight/h));
	            	// Adding 0.5 before the int cast rounds the non-negative product to the
	            	// nearest pixel.
	            	int width = (int) ((w * scaleFactor) + 0.5d);
	            	int height = (int) ((h * scaleFactor) + 0.5d);
	
		            super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, 
		            														MeasureSpec.EXACTLY),
		            							MeasureSpec.makeMeasureSpec(height + paddingHeight, 
		            														MeasureSpec.EXACTLY));
	            } else {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
        	} else if (fitWidth) {
	            double w = d.getIntrinsicWidth();
	            if (w > 0){
		            double h = d.getIntrinsicHeight();
		
		            // Height follows the available width at the drawable's proportions, e.g. 480 *
		            // 100 / 200 = 240; the width spec passes through unchanged, so ImageView still
		            // decides the width.
		            int height = (int) ((adjDaddyWidth * h / w) + 0.5d);
		            super.onMeasure(widthMeasureSpec, 
		            					MeasureSpec.makeMeasureSpec(height + paddingHeight, 
		            													MeasureSpec.EXACTLY));
	            } else {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        } else if (fitHeight) {
	            double h = d.getIntrinsicHeight();
	            if (h > 0){
		            double w = d.getIntrinsicWidth();
		
		            // Mirror of the fitWidth case: the width is derived from the available height,
		            // and the height spec passes through unchanged.
		            int width = (int) ((adjDaddyHeight * w / h) + 0.5d);
		            super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, 
		            														MeasureSpec.EXACTLY),
		            							heightMeasureSpec);
	            } else {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        } else {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
