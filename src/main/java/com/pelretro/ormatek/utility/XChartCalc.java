/*
 * Computes the point at a given angle on a circle in screen coordinates, with y growing downward
 * and angles in degrees clockwise from the +x axis. CalcArcEndPointXY stores the result, which the
 * getters read back afterwards.
 */
package com.pelretro.ormatek.utility;

public class XChartCalc {
	private float posX=0,posY=0;
	
	/**
	 * Each branch reduces the angle to an acute one before applying cos and sin, e.g. center
	 * (100,100), radius 50 and angle 135 use 45° and give about (64.6, 135.4).
	 */
	public void CalcArcEndPointXY(float cirX,float cirY,float cirRadius,float cirAngle){
        float sweepAngle=(float) (cirAngle*Math.PI/180.0);
		if(cirAngle<90){
			//1th quadrant
			posX=(float) Math.cos(sweepAngle)*cirRadius+ cirX;
			posY=(float) Math.sin(sweepAngle)*cirRadius+ cirY;
		}else if(cirAngle==90){
			//90th angle
			posX=cirX;
			posY=cirY+cirRadius;
		}else if(cirAngle>90&&cirAngle<180){
			//90~180th angle
			sweepAngle=(float) ((180-cirAngle)*Math.PI/180.0);
			posX=cirX-(float)Math.cos(sweepAngle)*cirRadius;
			posY=(float)Math.sin(sweepAngle)*cirRadius+ cirY;
		}else if(cirAngle==180){
			//180th angle
			posX=cirX-cirRadius;
			posY=cirY;
		}else if(cirAngle>180&&cirAngle<270){
			//180~270th angle
			sweepAngle=(float) ((cirAngle-180)*Math.PI/180.0);
			posX=cirX-(float)Math.cos(sweepAngle)*cirRadius;
			posY=cirY-(float)Math.sin(sweepAngle)*cirRadius;
		}else if(cirAngle==270){
			//270th angle
			posX=cirX;
			posY=cirY-cirRadius;
		}else{
			//270~360th angle
			sweepAngle=(float) ((360-cirAngle)*Math.PI/180.0);
			posX=(float)Math.cos(sweepAngle)*cirRadius+ cirX;
			posY=cirY -(float)Math.sin(sweepAngle)*cirRadius;
		}
	}
	
	public float getPosX(){
		return posX;
	}
	
	public float getPosY(){
		return posY;
	}
}
