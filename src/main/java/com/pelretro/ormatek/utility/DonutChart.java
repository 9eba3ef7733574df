/*
 * Custom view that draws a ring chart: each section is a colored pie wedge, and a white circle
 * drawn over the middle turns the wedges into a band barWidth pixels thick. Touches in a widened
 * band around the ring set a pressed flag and compute a marker point on the outer edge in the
 * direction of the touch. The helpers around progressMark and progressMarkPressed position a
 * marker bitmap on that point. Sections are painted in list order, so later ones cover earlier
 * ones where they overlap.
 */
package com.pelretro.ormatek.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DonutChart extends View { 
	private boolean SHOW_SEEKBAR=true;
	float cirX,cirY;
	private int mScrWidth;
	private int mScrHeight;
    private float outerRadius;
    private float innerRadius;
    private boolean IS_PRESSED=false;
    /**
     * Ring thickness in pixels; also the margin added on both sides of the ring for touch hits.
     */
    private int barWidth=50;
    private Bitmap progressMark;
    private Bitmap progressMarkPressed;
    private float dx,dy;
    private float markPointX;
    private float markPointY;
    private float adjustmentFactor=100;
    private final float arrPer[]={33.3f,33.3f,33.3f};
    private final int arrColorRgb[][]={
            {255,153,0},{255,51,0},{51,204,255}
    };
    private class SectionData{
    	float startAngle;
    	float sweepAngle;
    	int color;
    }
    private ArrayList<SectionData> mDonutData=new ArrayList<SectionData>();
    
	
	public DonutChart(Context context,AttributeSet attributeSet) { 
		super(context,attributeSet); 
		SectionData sectionData;
		
		sectionData=new SectionData();
		// The three default sections, each 120°, start at 270, 30 and 150, so together they cover
		// the full circle. Canvas arc angles run clockwise from 3 o'clock, so 270 is 12 o'clock.
		sectionData.startAngle=270;
		sectionData.sweepAngle=120;
		sectionData.color=0xFF9900;
		mDonutData.add(sectionData);
		
		sectionData=new SectionData();
		sectionData.startAngle=30;
		sectionData.sweepAngle=120;
		sectionData.color=0xFF3300;
		mDonutData.add(sectionData);
		
		sectionData=new SectionData();
		sectionData.startAngle=150;
		sectionData.sweepAngle=120;
		sectionData.color=0x33CCFF;
		mDonutData.add(sectionData);
		
		initDrawable();
	}
	
	
	
	public void initDrawable(){
	}
	
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mScrWidth=w;
        mScrHeight=h;
        super.onSizeChanged(w,h, oldw, oldh);
    }
	
	@Override
	public void onDraw(Canvas canvas) {

        canvas.drawColor(Color.WHITE);
        int nDiameter;
        if(mScrWidth>mScrHeight){
            nDiameter=mScrHeight;
        }else {
            nDiameter=mScrWidth;
        }
        cirX=mScrWidth/2;
        cirY=mScrHeight/2;
        // Radius comes from the smaller side, e.g. a 400×300 view gives outer radius 150 and, with
        // the 50-pixel bar, inner radius 100.
        outerRadius = nDiameter / 2;
        innerRadius = outerRadius - barWidth;
        
        float nLeft,nTop,nRight,nBottom;
        nLeft=cirX-outerRadius;
        nTop=cirY-outerRadius;
        nRight=cirX+outerRadius;
        nBottom=cirY+outerRadius;
		RectF rectArc=new RectF(nLeft,nTop,nRight,nBottom);//用于定义的圆弧的形状和大小的界限
		Paint paintArc = new Paint();//画弧画笔
		paintArc.setAntiAlias(true);//设置画笔为抗锯齿
		Paint paintText = new Paint();//写字画笔
		paintText.setColor(Color.WHITE);
		paintText.setTextSize(16);
		
        for(SectionData sData:mDonutData){
        	// Colors are stored as 0xRRGGBB and alpha is forced opaque, e.g. 0xFF3300 gives red
        	// 255, green 51, blue 0. useCenter true draws filled wedges, which the white circle
        	// then hollows out.
        	paintArc.setARGB(0xFF, (sData.color>>16)&0xFF, (sData.color>>8)&0xFF, sData.color&0xFF);
        	canvas.drawArc(rectArc, sData.startAngle, sData.sweepAngle, true, paintArc);
        }
        paintArc.setColor(Color.WHITE);
        canvas.drawCircle(cirX, cirY, innerRadius, paintArc);
		
        if (SHOW_SEEKBAR){
        }
		super.onDraw(canvas);
		// Requests another draw from inside onDraw, so the view keeps redrawing continuously.
		invalidate();
	} 
	/**
	 * Appends a section. Angles are degrees as for Canvas.drawArc, and the color uses the same
	 * 0xRRGGBB packing, so any alpha bits are ignored.
	 */
	public void addSectionData(float startAngle,float sweepAngle,int color){
		SectionData sectionData;
		sectionData=new SectionData();
		sectionData.startAngle=startAngle;
		sectionData.sweepAngle=sweepAngle;
		sectionData.color=color;
		mDonutData.add(sectionData);
	}
	public void clearDonutData(){
		mDonutData.clear();
	}
	public void drawMarkerAtProgress(Canvas c) {
		if(IS_PRESSED){
			c.drawBitmap(progressMarkPressed,dx,dy, null);
		}else{
			c.drawBitmap(progressMark,dx,dy, null);
		}
	}

	/**
	 * Left edge that centers a marker bitmap on markPointX, using the wider of the two bitmaps so
	 * both states line up. The halving is integer, e.g. width 31 subtracts 15.
	 */
	public float getXFromAngle() {
		int p,q,k;
		p=progressMark.getWidth();
		q=progressMarkPressed.getWidth();
		k=p>q?p:q;
		float tmpX = markPointX - k / 2;
        return tmpX;
    }

    public float getYFromAngle() {
		int p,q,k;
		p=progressMark.getHeight();
		q=progressMarkPressed.getHeight();
		k=p>q?p:q;
		float tmpY = markPointY - k / 2;
        return tmpY;
	}
    
    @Override 
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		boolean bUp=false;

		// DOWN and MOVE update the marker, while UP always clears the pressed state. Other actions
		// are ignored, and returning true keeps the gesture's later events coming to this view.
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				//按住
				bUp=false;
				moved(x,y,bUp);
				break;
			case MotionEvent.ACTION_UP:
				//放开
				bUp=true;
				moved(x,y,bUp);
				break;
			case MotionEvent.ACTION_MOVE:
				//按住移动
				bUp=false;
				moved(x,y,bUp);
				break;
		}
		return true;
	}
    
	private void moved(float x, float y , boolean bUp) {

	    //view region
		float distanceFromCenter;
	    distanceFromCenter=(float) Math.sqrt(Math.pow((x - cirX),2) + Math.pow((y - cirY),2));
	    // The accepted band is widened by barWidth both ways, e.g. outer 150 and inner 100 accept
	    // distances between 50 and 200.
	    if ((distanceFromCenter < (outerRadius+barWidth)) && 
	    		(distanceFromCenter > (innerRadius-barWidth)) && !bUp) {
	    	IS_PRESSED=true;
	        // atan2(dx, -dy) gives the touch bearing clockwise from 12 o'clock, and subtracting
	        // π/2 turns it into the screen angle from the +x axis. For example, a touch straight
	        // right of center puts the mark at (cirX+outerRadius, cirY).
	        markPointX=(float) (cirX + outerRadius * Math.cos(Math.atan2(x - cirX, cirY - y)-(Math.PI/2)));
	        markPointY=(float) (cirY + outerRadius * Math.sin(Math.atan2(x - cirX, cirY - y)-(Math.PI/2)));
	        // Bearing in degrees within [0, 360), e.g. a touch directly below the center gives
	        // 180.
	        float newAngle = (float) (Math.toDegrees(Math.atan2(x - cirX, cirY - y)) + 360) % 360;
	        if (newAngle < 0) {
	        	newAngle += 2 * Math.PI;
	        }
	        invalidate(); 
	    }else{
	    	IS_PRESSED=false;
	    	invalidate();
	    }
	}
}
