/*
 * Custom view that draws a row of legend entries, one per RGB color: a filled circle followed by a
 * horizontal red-to-white gradient bar. Sizes come from onSizeChanged, so the drawing follows the
 * last laid-out width and height.
 */
package com.pelretro.ormatek.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorBar extends View{
    /**
     * One row per entry; the number of rows sets how many equal segments the width is split into.
     */
    private final int lineColorRgb[][]={
            {255,153,0},{255,51,0},{51,204,255},{0,255,0},{0,0,255}
    };

    private int mScrWidth;
    private int mScrHeight;
    private int mPointColor;

    public ColorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public ColorBar(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mScrWidth=w;
        mScrHeight=h;
        super.onSizeChanged(w,h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int nThickness=10,nDiameter,nRadius;
        int nPosX=0;
        int fColorBarWidth;
        if(mScrWidth>mScrHeight){
            nDiameter=mScrHeight;
        }else {
            nDiameter=mScrWidth;
        }
        // The entries share the width equally, e.g. five entries take a fifth each.
        fColorBarWidth=mScrWidth/lineColorRgb.length;
        // Radius is a sixth of the smaller side. For example, a 500×60 view gives 100-pixel
        // segments and radius 10, so each circle is centered at segment start +10 and its bar runs
        // from +20 to +102. Each bar is 20 pixels tall (nThickness on each side) and centered
        // vertically.
        nRadius=nDiameter/6;
        Paint pCircle=new Paint();
        Paint pLine=new Paint();
        for (int i=0;i<lineColorRgb.length;i++){
            int nStartCircleX,nStartCircleY;
            int nStartPointLineX,nEndPointLineX;
            nStartCircleX=nPosX+nRadius;
            nStartCircleY=mScrHeight/2;
            nStartPointLineX=nPosX+nRadius*2;
            nEndPointLineX=nStartPointLineX+(fColorBarWidth-nRadius*2);
            pCircle.setARGB(255,lineColorRgb[i][0],lineColorRgb[i][1],lineColorRgb[i][2]);
            canvas.drawCircle(nStartCircleX, nStartCircleY, nRadius, pCircle);
            // The gradient spans exactly the bar's own start and end, so every bar shades from red
            // to white whatever its circle color.
            Shader mShader = new LinearGradient(nStartPointLineX,0
                    ,nEndPointLineX,0,Color.RED,Color.WHITE, Shader.TileMode.REPEAT); // 一个材质,打造出一个线性梯度沿著一条线。
            pLine.setShader(mShader);
            RectF rtLine=new RectF(nStartPointLineX,nStartCircleY-nThickness,nEndPointLineX+2,nStartCircleY+nThickness);
            canvas.drawRect(rtLine,pLine);
            nPosX+=fColorBarWidth;
        }
    }


}
