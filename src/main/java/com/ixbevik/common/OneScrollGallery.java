/*
 * Shows a horizontal gallery of every image in the assets' "drawable" folder. Each image is
 * decoded again, shrunk to the screen, whenever the adapter supplies its view. The gallery is its
 * own touch listener. When the last image is selected, a left swipe or a tap on it calls the
 * registered callback. Flings go to the base class with zero horizontal speed.
 */
package com.ixbevik.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class OneScrollGallery extends Gallery implements View.OnTouchListener {
	public static interface OneScrollGalleryI {
		public void OnGoButtonClicked();
	}

	/**
	 * Positions index straight into the asset file-name array read once in the constructor.
	 */
	private class GalleryAdapter extends BaseAdapter {

		AssetManager m_assets = null;
		String[] sImages = null;
		
		public GalleryAdapter() {
		    // Get drawable assets
		    m_assets = m_context.getResources().getAssets();
		    try {
		        // Names come back relative to "drawable", so getPositionImage adds that folder
		        // again when it opens a file.
		        sImages = m_assets.list( "drawable" );
		    } catch(Exception e1){
		    }
		}

		public int getCount() {
			return sImages.length;
		}

		public String getItem( int position ) {
			return sImages[position];
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Decodes in two passes, first the bounds and then the pixels. Example: an 800x1400 image
		 * on a 720x1280 screen stays under the 768x1280 cap. Both ratios round to 1, so it decodes
		 * at full size, then gets scaled to 720x1280, and the full-size bitmap is recycled.
		 */
		private Bitmap getPositionImage( int position ) {
			InputStream ims = null;
			Bitmap bmp = null;
			// Ask for a garbage collection before decoding
			System.gc();
			
				try {
					// Get a decode stream for bitmap size calculation of first pass input asset
				    String sFilename = "drawable/" + sImages[position];
					ims = new BufferedInputStream( m_assets.open( sFilename ) );
					// First decode with inJustDecodeBounds=true to check dimensions without loading any pixels into memory
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// With inJustDecodeBounds set, only options.outWidth and outHeight are filled,
					// and no pixels are loaded.
					bmp = BitmapFactory.decodeStream( ims, null, options );
					ims.close();
					
					// Put the output height/width into local vars
					int iOutHeight = options.outHeight;
					int iOutWidth = options.outWidth;

					float fMaxHeight = m_display.getHeight();
					float fMaxWidth = m_display.getWidth();
					// If either screen side exceeds the cap, both limits become 768 wide by 1280
					// high.
					if( fMaxHeight > 1280.0f || fMaxWidth > 768.0f ) {
						fMaxHeight = 1280.0f;
						fMaxWidth = 768.0f;
					}
					
					// Calculate subsampling ratio
		    		int iHeightRatio = Math.max( 1, Math.round( iOutHeight / fMaxHeight ) );
					int iWidthRatio = Math.max( 1, Math.round( iOutWidth / fMaxWidth ) );
					// The smaller ratio is used, so the decode never shrinks more than the
					// less-oversized side needs.
					int iInSampleSize = ( iHeightRatio < iWidthRatio ) ? iHeightRatio : iWidthRatio;
					// Adjust out width/height based on the subsampling ratio
					iOutHeight = iOutHeight/iHeightRatio;
					iOutWidth = iOutWidth/iWidthRatio;
					
		    		// Second pass options with the subsampling ratio
					options = new BitmapFactory.Options();
					// The first stream was consumed and closed, so the file is opened again for
					// this pass.
					options.inSampleSize = iInSampleSize;
					// Decode bitmap with inSampleSize set
					ims = new BufferedInputStream( m_assets.open( sFilename ) );
					
	                options.inDither = false;                     //Disable Dithering mode
	                options.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
	                options.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
	                options.inTempStorage=new byte[32 * 1024]; 
					bmp = BitmapFactory.decodeStream( ims, null, options );

					// These are the estimated sizes after subsampling. Anything still over the
					// limit is scaled to exactly fMaxWidth by fMaxHeight.
					if( iOutHeight > fMaxHeight || iOutWidth > fMaxWidth ) {
       					// Create a scaled-down bitmap from the original bitmap
       					Bitmap tmpBmp = Bitmap.createScaledBitmap( bmp, (int)fMaxWidth, (int)fMaxHeight, false );
       					bmp.recycle();
       					bmp = tmpBmp;
					}
				} catch (Exception e2) {
					// Any failure gives a null bitmap, so the image view shows nothing for that
					// position.
					bmp = null;
				} finally {
					// This closes the second-pass stream, or the first one if the failure came
					// before the reopen.
					try {
						if( ims != null )
							ims.close();
					} catch(Exception e2){};
				}
			return bmp;
		}

		public View getView( int position, View convertView, ViewGroup parent ) {
			
			View v = convertView;
			// Recycled views keep their image view under id 1, so only the bitmap is replaced.
			if( v == null ) {
				// Create new relative layout in which to place stuff
				RelativeLayout rl = new RelativeLayout( m_context );
				// Layout parms needed to override default RelativeLayout behavior
				Gallery.LayoutParams lp = new Gallery.LayoutParams( Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT );
		        rl.setLayoutParams( lp );
		        
				// Create a new image view and set its characteristics
				ImageView iv = new ImageView( m_context );
				iv.setId( 1 );
		        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT ,
																				   RelativeLayout.LayoutParams.FILL_PARENT );
		        rlp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		        rlp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		        // FIT_XY stretches the bitmap to fill the whole cell whatever its aspect ratio.
		        iv.setScaleType( ImageView.ScaleType.FIT_XY );
		        // Get the appropriate bitmap for display
		        Bitmap bmp = getPositionImage( position );
		        // Set the bitmap into the image view
		        iv.setImageBitmap( bmp );
		        // Complete rules
		        iv.setLayoutParams( rlp );

				// Add the image to the relative layout
				rl.addView( iv );
				v = rl;
			} else {
				// Get the image view from the relative layout
				ImageView iv = (ImageView)v.findViewById( 1 );
				// Get the appropriate bitmap
				Bitmap bmp = getPositionImage( position );
				// Set the bitmap into the image view
				iv.setImageBitmap( bmp );
			}
			return v;
		}
	}

	private Context m_context = null;
	private OneScrollGalleryI m_callback = null;
	/**
	 * Supplies the screen size that caps decoded images.
	 */
	private Display m_display = null;
	/**
	 * -1 means no touch-down position is recorded, and ACTION_UP then ignores the gesture.
	 */
	private float m_lastX = -1;
	
	public OneScrollGallery(Context context) {
		super(context);

		init( context );
	}

	public OneScrollGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init( context );
	}

	public OneScrollGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init( context );
	}

	/**
	 * Every constructor calls this.
	 */
	private void init( Context context ) {
		m_context = context;
		WindowManager wm = (WindowManager)m_context.getSystemService( Context.WINDOW_SERVICE );
		m_display = wm.getDefaultDisplay();
		// The adapter's constructor reads m_context, so m_context must be assigned before this
		// line.
		this.setAdapter( new GalleryAdapter() );
		this.setOnTouchListener( this );
	}	
	
	public void setButtonCallback(OneScrollGalleryI callback) {
		m_callback = callback;
	}

	/***************************************
	 * Gesture capture overides
	 */
	@Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
		boolean bRet = true;
		((Main)m_context.getApplicationContext()).debug( "OneScrollGallery:onFling() - Setting lastX to -1" );
		m_lastX = -1;
		// Only zero horizontal speed reaches the base class, with the vertical speed unchanged.
		velocityX = 0;
		bRet = super.onFling( e1, e2, velocityX, velocityY );
		return bRet;
	}
	
	/***************************************
	 * View.OnTouchListener implementation
	 */
	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		// If at last image in gallery, and a swipe or tap is detected, then notify callback that the "Go" button was clicked
		int iImages = ((GalleryAdapter)this.getAdapter()).getCount();
		int iPosition = this.getSelectedItemPosition();
		// Touches on any image but the last only pass through to the gallery.
		if( iPosition == iImages - 1 ) {
			// It's the last image in the gallery
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				// The user started a gesture
				m_lastX = event.getX();
				((Main)m_context.getApplicationContext()).debug( "OneScrollGallery:onTouch() - Action DOWN, saving lastX (" + m_lastX + ")" );
			}
			if( event.getAction() == MotionEvent.ACTION_UP ) {
				((Main)m_context.getApplicationContext()).debug( "OneScrollGallery:onTouch() - ACTION UP" );
				float iX = event.getX();
				if( m_lastX != -1 ) {
					float fDiff = (iX - m_lastX);
					// If fDiff < 0   or    |fDiff| < 4, then treat as a left swipe or tap!
					if( (fDiff < 0) || (fDiff < 4 && fDiff > -4) ) {
						((Main)m_context.getApplicationContext()).debug( "OneScrollGallery:onTouch() - Left swipe or tap!" );
						if( m_callback != null ) {
							m_callback.OnGoButtonClicked();
						}
					}
				}
			}
		}
		
		// Returning false lets Gallery still scroll and fling on the same events.
		return false;	// Forward the event to the gallery object for disposition
	}
}
