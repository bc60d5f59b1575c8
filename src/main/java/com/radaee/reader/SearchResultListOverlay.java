/*
 * Wraps an inflated layout in a PopupWindow whose size is set once in the constructor from the
 * screen's density and pixel size. The popup is then shown centered horizontally over the parent
 * at a vertical offset the caller gives. The constructor creates the popup and records the parent
 * that anchors it, so it must run before show or dismiss.
 */
package com.radaee.reader;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class SearchResultListOverlay implements PopupWindow.OnDismissListener {

    private PopupWindow m_popup = null;
    private View        m_parent = null;
    private View        m_view = null;
    
	/**
	 * Holds the last y offset passed to LoadingOverlayShow.
	 */
	private Integer receivedY = 0;
    
    private float scale;
    private Integer screenWidth, screenHeight;

    SearchResultListOverlay(RelativeLayout parent, int resource ){
		final LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
		m_view = inflater.inflate( resource, null );
		m_popup = new PopupWindow( m_view );
		m_popup.setOnDismissListener( this );
		// A non-focusable popup leaves key and input focus with the window underneath, while
		// touches inside it still reach the list.
		m_popup.setFocusable( false );
		m_popup.setTouchable(true);
		m_popup.setOutsideTouchable(true);
		// A background drawable, here a transparent one, is what lets PopupWindow notice touches
		// outside it and close.
		m_popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		scale = parent.getContext().getResources().getDisplayMetrics().density;
		// Set the max/min height of the search window depending on the screen size
		screenWidth  = parent.getContext().getResources().getDisplayMetrics().widthPixels;
		screenHeight = parent.getContext().getResources().getDisplayMetrics().heightPixels;
		// With density 2 and a height of 1000 px, 1000 > 800, so the height is 640 px; with 700 px
		// it is 700 - 200 = 500 px.
		m_popup.setHeight((int)(screenHeight > 400*scale ? 320*scale : screenHeight-100*scale));
		m_popup.setWidth((int)(screenWidth > 340*scale ? 300*scale : screenWidth-40*scale));
		m_parent = parent;
    }
    
    public final View LoadingOverlayGetView(){
    	return m_view;
    }
    
    public final void LoadingOverlayShow(int yPos){
    	
    	receivedY = yPos;
    	
		// Any exception raised while showing, for example when the parent is not yet laid out or
		// attached, is swallowed, and the popup just does not appear.
		try{
			int loc[] = new int[2];
			m_parent.getLocationOnScreen(loc);
			// Center the popup horizontally on the parent view, at the given y offset
			m_popup.showAtLocation(m_parent, Gravity.NO_GRAVITY, (m_parent.getWidth()-m_popup.getWidth())/2 + loc[0], yPos + loc[1]);
		}
		catch( Exception e ){
		}
    }
    
    public final void LoadingOverlayDismiss(){
    	m_popup.dismiss();
    }

	@Override
	public void onDismiss() {
	}
}
