/*
 * Draws a flight display as an Android view: the upper part is a primary flight display with an
 * attitude indicator, airspeed and altitude tapes and a heading tape, and the lower half is a
 * north-up moving map with a range circle and nearby airports read from an SQLite "airports"
 * table. Callers push state in through setPos (GPS values in metres and metres per second),
 * setRotation (orientation angles corrected by a user-chosen level) and updateSettings, and onDraw
 * reads those fields on every frame and calls invalidate so the view keeps redrawing. Touching the
 * lower half sets the map range from the touch's horizontal position. ll2xy depends on the map
 * centre, radius and scale fields that onDraw sets, so it only gives meaningful positions after a
 * draw has happened.
 */
package uk.co.telvadex.flight_display_plus_britain;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Registers itself as its own touch listener in the constructor, so onTouch receives every touch
 * on the view.
 */
public class FlightDisplay extends View implements View.OnTouchListener
{
	/**
	 * One Paint is shared by every drawing step; each section sets colour, style, stroke width and
	 * text settings before drawing, so moving a step can change how the next one looks.
	 */
	Paint paint = new Paint();

	private boolean mRotValid=false;
	private boolean mShowAtt=true;
	/**
	 * Pitch and roll in degrees after the level offset has been applied and clamped; these are
	 * what onDraw uses for the attitude display.
	 */
	private float mPitch, mRoll;
	private float mRawPitch, mRawRoll;
	
	// These are the user-selected definitions of what is 'level' for our pitch and roll
	private float mLevelPitch=-90, mLevelRoll; 


	private boolean mShowRollScale = true;



	private boolean mPosValid=false;
	/**
	 * Last raw values from setRotation; only the second and third feed pitch and roll.
	 */
	private float mRot1, mRot2, mRot3;
	private double mLat, mLon;
	private float mHeading, mSpeed; // Measured in degrees, knots
	private double mAltitude; // Feet
	private double mGroundHeight; // Feet

	
	// Other useful conversions
	double metresToFeet=3.2808399;
	/**
	 * Used by setPos to turn GPS speed into knots and, alongside metresToFeet, GPS altitude into
	 * feet.
	 */
	double metresPerSecToKnots=1.94384449;
	double kmToNmi = 0.539956803;
	
	// Various number formatters
	final NumberFormat altFormat = new DecimalFormat("00000");
	/**
	 * Pads speed and heading to three digits, so 95 knots shows as "095".
	 */
	final NumberFormat asiFormat = new DecimalFormat("000");
	final NumberFormat hdgFormat =  new DecimalFormat("000");
	final NumberFormat intFormat = new DecimalFormat("0");

	/**
	 * Used by hdgText on heading/10, so a heading of 120 is labelled "12".
	 */
	final NumberFormat hdgTensFormat =  new DecimalFormat("00");
	final NumberFormat gravFormat = new DecimalFormat("0.00");
	final NumberFormat distanceFormat = new DecimalFormat("0.0");
	// Used to build SQL, so the decimal separator must always be a point
	final NumberFormat posFormat = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));
	
	
	/**
	 * Map geometry written by onDraw and read by ll2xy: rwX, rwY are the map centre in pixels,
	 * rwCircle the range circle radius in pixels, and rwScale the number of nautical miles that
	 * radius stands for.
	 */
	private float rwX, rwY, rwCircle;
	private double rwScale=0.5;
	private boolean touchValid=false;
	private float touchX, touchY;
	/**
	 * Limits of the range that a touch on the map can select, in nautical miles.
	 */
	private float mMinRangeNm=0.1f, mMaxRangeNm=80;


	/**
	 * Added to mHeading only for the heading tape and heading readout; the map's heading line uses
	 * mHeading unchanged.
	 */
	private float mMagVar=0;

	public DatabaseHelper myDbHelper;

	private boolean mDisplayAirports=true;
	private boolean mAirportNames=true;
	
	/**
	 * Earth circumferences converted to nautical miles (about 21639 and 21602), used to turn
	 * degree offsets into distances and back.
	 */
	final double earthCircumferenceLon=40075*kmToNmi;
	final double earthCircumferenceLat=40007*kmToNmi;
	
	
	
	public FlightDisplay(Context context){
		super(context);
		// Get the keyboard focus
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);


		boolean test=false;
		if (test)
		{
			mLat=51.0; mLon=-1.0; mPosValid=true;
		}


		// Creates and then opens the airport database; each step's failure is only logged, so
		// construction always finishes and onDraw still queries through the helper later.
		myDbHelper = new DatabaseHelper(context); 
		 
        try { 
            Log.i("telvadex_db","Opening  DB");
            myDbHelper.createDataBase(); 	
 
        } catch (IOException ioe) { 
        	Log.i("telvadex","Unable to create database");
        } 
 
        try { 
            myDbHelper.openDataBase();	 
        }catch(SQLException sqle){ 
            Log.i("telvadex","SQL exception");
        }
	}


	/**
	 * Copies display options, ground height (compared with mAltitude, so in feet) and magnetic
	 * variation into fields that take effect on the next frame.
	 */
	public void updateSettings(boolean showAtt, boolean showRollScale, float groundHeight, float magVar, float windSpeed, float windDir)
	{
		mShowAtt=showAtt; mShowRollScale=showRollScale; mGroundHeight=groundHeight; mMagVar=magVar;
	}
	/**
	 * Gives letters for the four cardinal headings and the heading in tens otherwise, so 30 gives
	 * "03" and 240 gives "24"; onDraw only calls it for multiples of 30.
	 */
	private String hdgText(int heading)
	{
		return
		( heading==0 ? "N" :
		( heading==90 ? "E" :
		( heading==180 ? "S" :
		( heading==270 ? "W" : hdgTensFormat.format(heading/10) ))));
	}


	/**
	 * Lays the screen out by fraction of its size; for a 1000-pixel-high canvas the attitude area
	 * runs to 425, the heading band to 500 and the map fills 500 to 1000 with its centre at 750.
	 */
	@Override
	public void onDraw(Canvas canvas){
		
		// Return the height and width of this view
		float c_width = canvas.getWidth();
		float c_height = canvas.getHeight();
		
		// The speed tape fills the left 20% of the width and the altitude tape the right 20%.
		float x_asi=c_width*0.2f, x_alt=c_width*0.8f;
		float y_hdg=c_height*0.425f;
		
		// centre of the primary display
		float pfdX = c_width*0.5f, pfdY = y_hdg*0.5f;
		
		// top and centre of the map area
		float y_mfd = c_height*0.5f, mfdY = c_height*0.75f;
		
		// PFD Parameters
		float textS=50;
		float smallNormalHeight=25;
		
		
		// The map's range circle radius is 30% of the width, so it is the same pixel size at every
		// range.
		rwCircle=c_width*0.3f;


		
		float rangeFraction;

		// Set the linewidth
		paint.setStrokeWidth(2);

		// Only touches on the map half change the range; x at 10% of the width gives the minimum,
		// at 90% the maximum, and at 50% gives 0.1+79.9*0.5 = 40.05 nm. touchValid never clears,
		// so the last touch is reapplied every frame.
		if (touchValid) {
			if (touchY>y_mfd) {
				rangeFraction=(touchX/c_width-0.1f)*1.25f;
				if (rangeFraction<0) rangeFraction=0;
				else if (rangeFraction>1) rangeFraction=1;

				rwScale=mMinRangeNm+(mMaxRangeNm-mMinRangeNm)*rangeFraction;
			}
		}


		if (mShowAtt) {
			// Pixels per degree of pitch
			float pitchScale = y_hdg/180;
			// The full attitude height spans 180 degrees of pitch, and positive pitch moves the
			// horizon down from the centre.
			float pitchY = pfdY+mPitch*pitchScale;


			// The horizon line's ends
			float horizonDx = c_width*0.5f;
			// The horizon's ends sit at the left and right edges, raised and lowered by tan(roll);
			// with a 600-pixel width and 45 degrees of roll each end moves 300 pixels.
			float dyHorizon = horizonDx*(float) Math.tan(Math.toRadians(mRoll));
			float horizonY1=pitchY+dyHorizon;
			float horizonY2=pitchY-dyHorizon;

			// Fill in the background sky and the ground
			Path p_sky = new Path();
			// Sky is the polygon between the top edge and the horizon, ground the one between the
			// horizon and the bottom of the attitude area.
			p_sky.moveTo(0, 0); p_sky.lineTo(c_width, 0); p_sky.lineTo(pfdX+horizonDx, horizonY2); p_sky.lineTo(pfdX-horizonDx, horizonY1); p_sky.lineTo(0, 0);
			paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(23, 23, 112));
			canvas.drawPath(p_sky, paint); 
			Path p_ground = new Path();
			p_ground.moveTo(0, y_hdg); p_ground.lineTo(pfdX-horizonDx, horizonY1); p_ground.lineTo(pfdX+horizonDx, horizonY2); p_ground.lineTo(c_width, y_hdg); p_ground.lineTo(0, y_hdg);
			paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(23,112,23));
			canvas.drawPath(p_ground, paint);

			// White lines for pitch
			paint.setColor(Color.WHITE); paint.setStrokeWidth(2); paint.setStyle(Paint.Style.STROKE);
			// Draw the horizon line over the fills
			canvas.drawLine(pfdX-horizonDx, horizonY1, pfdX+horizonDx, horizonY2, paint);
			// Ladder lines every 10 degrees from -60 to 60, plus 5-degree lines inside ±15;
			// half-widths are 20 pixels on multiples of 20, 10 on other tens and 5 otherwise,
			// drawn at fixed offsets from the display centre.
			for (int loopPitch=-60; loopPitch<=60; loopPitch+=5) if (loopPitch%10==0 || (loopPitch>-20 && loopPitch<20)) {
				float dWidth=5;
				if (loopPitch % 20==0)
					dWidth=20;
				else if (loopPitch%10==0)
					dWidth=10;				
				float yDr = pfdY+loopPitch*pitchScale;
				canvas.drawLine(pfdX-dWidth, yDr , pfdX+dWidth, yDr, paint);
			}

			// The reference marker to show actual 'level' orientation
			float pfdMarkR = 12;
			// The aircraft symbol's wings reach four marker radii, 48 pixels, each side of the
			// centre.
			float pfdWingL = pfdMarkR*4;

			// Draw white line and circle
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(8);
			canvas.drawLine(pfdX-pfdWingL, pfdY, pfdX+pfdWingL, pfdY, paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(pfdX, pfdY, pfdMarkR, paint); // Fill in the reference circle with black
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4);
			canvas.drawCircle(pfdX, pfdY, pfdMarkR, paint); // Draw an outline reference circle
			// Join the two wings with a black line
			paint.setColor(Color.BLACK); paint.setStrokeWidth(4); canvas.drawLine(pfdX-pfdWingL*0.9f, pfdY, pfdX+pfdWingL*0.9f, pfdY, paint);

				
			// Change back to white lines
			paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
			
			// The roll scale is the upper half of an ellipse filling the attitude area.
			if (mShowRollScale) {
				// Draw the outer roll scale, using the drawArc method
				RectF rollRect = new RectF();
				rollRect.bottom=y_hdg-3; rollRect.top=3; rollRect.left=0; rollRect.right=c_width;
				canvas.drawArc(rollRect, 180, 180, false, paint);

				// Draw the little roll 'hand'
				float rolldx = (float) Math.sin(Math.toRadians(mRoll));
				float rolldy = (float) Math.cos(Math.toRadians(mRoll));
				// Half-axes of that ellipse, so ticks and pointer land on it; ticks run every 5
				// degrees from -30 to 30, longer at tens, and the red pointer runs from the rim to
				// 0.8 of the radius, moving left for positive roll because the sine is subtracted.
				float rollsx = c_width*0.5f; float rollsy = (y_hdg-6)*0.5f;
				float rollTick=0.8f, rollOuter=1.00f;
				// The tickmarks for the roll scale
				for (int loopRoll=-30; loopRoll<=30; loopRoll+=5) {
					float looprolldx = (float) Math.sin(Math.toRadians(loopRoll));
					float looprolldy = (float) Math.cos(Math.toRadians(loopRoll));
					float tickFactor = (loopRoll%10==0 ? 0.9f : 0.96f);
					canvas.drawLine(pfdX-rollOuter*rollsx*looprolldx, 
							pfdY-rollOuter*rollsy*looprolldy, 
							pfdX-tickFactor*rollsx*looprolldx, 
							pfdY-tickFactor*rollsy*looprolldy, paint);
				}

				paint.setColor(Color.rgb(255,100,100)); paint.setStrokeWidth(4);
				canvas.drawLine(pfdX-rollOuter*rollsx*rolldx, 
						pfdY-rollOuter*rollsy*rolldy, 
						pfdX-rollTick*rollsx*rolldx, 
						pfdY-rollTick*rollsy*rolldy, paint);
			}
		}


		

		// Draw the speed/altitude backgrounds and boxes.
		paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(11, 14, 51));
		// Tape backgrounds are painted after the attitude fill so they cover its sides.
		canvas.drawRect(0, 0, x_asi, y_hdg, paint);
		paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(16, 51, 11));
		canvas.drawRect(x_alt, 0, c_width, y_hdg, paint);
		
		// If our ground height is below where the bottom of the alt tape would currently be, draw the ground on the alt tape!
		float altPerPixVert = 0.4f;
		// At 0.4 pixels per foot, ground 500 feet below the aircraft sits 200 pixels below the
		// centre line.
		float yGround=pfdY-(float) (mGroundHeight-mAltitude)*altPerPixVert;
		
		
		// Only draw the ground if it is above the bottom of the tape
		if (yGround<y_hdg) {
			paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(140,126,8));
			canvas.drawRect(x_alt, yGround, c_width, y_hdg, paint);
			paint.setStrokeWidth(2); paint.setColor(Color.rgb(215,195,28));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(x_alt,yGround,c_width,yGround, paint);
		}
			

		
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		// Draw the actual ticks down the side of the altitude tape
		float dyAltTickmark=10;
		
		
		
		// Ticks every 100 feet up to 9900, drawn only within the tape; labels every 500 feet, and
		// also at 200 when there is no position fix.
		for (int loopAlt=0; loopAlt<10000; loopAlt+=100) {
			float yLoop=pfdY-(float)(loopAlt-mAltitude)*altPerPixVert;
			if (yLoop>-altPerPixVert && yLoop<y_hdg+altPerPixVert) {
				canvas.drawLine(x_alt, yLoop, x_alt+dyAltTickmark, yLoop, paint);
				if (loopAlt%500==0 || (loopAlt==200 && !mPosValid)) {
					paint.setTextSize(textS*0.5f);
					paint.setTextAlign(Paint.Align.LEFT); paint.setStyle(Paint.Style.FILL); 
					canvas.drawText(altFormat.format(loopAlt), x_alt+dyAltTickmark+10, yLoop+10, paint);
					paint.setStyle(Paint.Style.STROKE);
				}
			}
		}


		// Four pixels per knot; ticks every 5 knots from 0 to 795, longer at tens, labelled every
		// 20.
		float asiPerPixVert = 4;
		// Draw the ASI and its ticks.
		for (int loopAsi=0; loopAsi<800; loopAsi+=5) {
			float yLoop=pfdY-(loopAsi-mSpeed)*asiPerPixVert;
			if (yLoop>-asiPerPixVert && yLoop<y_hdg+asiPerPixVert) {
				float dxAsiTickmark = (loopAsi%10==0 ? 15 : 8);
				canvas.drawLine(x_asi-dxAsiTickmark, yLoop, x_asi, yLoop, paint);
				

				if (loopAsi%20==0) {
					paint.setTextSize(textS*0.5f);
					paint.setTextAlign(Paint.Align.RIGHT); paint.setStyle(Paint.Style.FILL); 
					canvas.drawText(intFormat.format(loopAsi), x_asi-dxAsiTickmark-10, yLoop+10, paint);
					paint.setStyle(Paint.Style.STROKE);
				}
			}
		}
		

		// The heading band's centre marker is drawn twice, a wide dark red line and then a narrow
		// yellow one on top.
		paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(51, 15, 11));
		canvas.drawRect(0, y_hdg, c_width, y_mfd, paint);
		paint.setStrokeWidth(8); paint.setColor(Color.rgb(146, 32, 41));
		canvas.drawLine(pfdX, y_hdg, pfdX, y_mfd, paint);
		paint.setStrokeWidth(3); paint.setColor(Color.YELLOW);
		canvas.drawLine(pfdX, y_hdg, pfdX, y_mfd, paint);
		


		
		paint.setStrokeWidth(2); paint.setColor(Color.WHITE);
		// Draw the heading tape at the bottom
		float degPerPixelHorizontal=2.5f, dyHDGTickmark=8;
		float displayedHeading = mHeading+mMagVar; 
		// Covering -540 to 535 lets ticks either side of 0/360 appear together; actualHeading
		// folds them into 0..359, so -90 gives (990)%360 = 270. The factor is multiplied by
		// degrees, giving 2.5 pixels per degree.
		for (int loopHeading=-540; loopHeading<540; loopHeading+=5) {
			int actualHeading=(loopHeading+1080)%360;
			float xLoop=pfdX+(loopHeading-displayedHeading)*degPerPixelHorizontal;
			if (xLoop>-degPerPixelHorizontal && xLoop<c_width+degPerPixelHorizontal) {
				dyHDGTickmark = (actualHeading%30==0 ? 25 : (actualHeading%10==0 ? 15 : 8));
				canvas.drawLine(xLoop, y_hdg, xLoop, y_hdg+dyHDGTickmark, paint);
				if (loopHeading%30==0) 
				{
					paint.setTextSize(textS*0.5f);
					paint.setTextAlign(Paint.Align.CENTER); paint.setStyle(Paint.Style.FILL);
					canvas.drawText(hdgText(actualHeading), xLoop, y_hdg+dyHDGTickmark+26, paint);
					
					

					paint.setStyle(Paint.Style.STROKE);
				}
					
			}
		}
		

		// Draw the small alt, asi windows
		float altbox = smallNormalHeight;

		// The altitude readout box starts three box-heights (75 pixels) left of the tape and is 50
		// pixels tall, centred on the display's centre line.
		float x_gs = x_alt-altbox*3;
		paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(34, 94, 20));
		canvas.drawRect(x_gs, pfdY-altbox, c_width, pfdY+altbox, paint);
		paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(20, 28, 94));
		canvas.drawRect(0, pfdY-altbox, x_asi, pfdY+altbox, paint);
		
		// The heading readout box is 100 pixels wide and sits just above the heading band.
		float x_hdg=altbox*2;
		paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(94, 27, 20));
		canvas.drawRect(pfdX-x_hdg, y_hdg-2*altbox, pfdX+x_hdg, y_hdg, paint);

		paint.setStyle(Paint.Style.STROKE); paint.setColor(Color.WHITE);
		canvas.drawLine(x_asi, y_hdg, x_asi, 0, paint);
		canvas.drawLine(0, pfdY-altbox, x_asi, pfdY-altbox, paint);
		canvas.drawLine(0, pfdY+altbox, x_asi, pfdY+altbox, paint);
		canvas.drawLine(x_alt, 0, x_alt, pfdY-altbox, paint);
		canvas.drawLine(x_gs, pfdY-altbox, c_width, pfdY-altbox, paint);
		canvas.drawLine(x_gs, pfdY-altbox, x_gs, pfdY+altbox, paint);
		
		canvas.drawLine(x_gs, pfdY+altbox, c_width, pfdY+altbox, paint);
		canvas.drawLine(x_alt, pfdY+altbox, x_alt, y_hdg, paint);
		
		canvas.drawLine(0, y_hdg, c_width, y_hdg, paint);
		canvas.drawLine(0, y_mfd, c_width, y_mfd, paint);
		canvas.drawLine(pfdX-x_hdg, y_hdg, pfdX-x_hdg, y_hdg-2*altbox, paint);
		canvas.drawLine(pfdX-x_hdg, y_hdg-2*altbox, pfdX+x_hdg, y_hdg-2*altbox, paint);
		canvas.drawLine(pfdX+x_hdg, y_hdg-2*altbox, pfdX+x_hdg, y_hdg, paint);

		// Draw in the touchscreen buttons
		paint.setStyle(Paint.Style.FILL); paint.setColor(Color.BLACK);
		// Clears the map half to black before the range circle and airports are drawn on it.
		canvas.drawRect(0, y_mfd, c_width, c_height, paint);

		// Draw in the various text fields
		paint.setTextSize(textS);
		paint.setTextScaleX(1);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setStyle(Paint.Style.FILL); 
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(Color.WHITE);
		
		
		// Readouts show dashes until setPos has given a position.
		String speedText = (mPosValid?asiFormat.format(mSpeed):"---");
		float speedY = pfdY + altbox - 6;
		canvas.drawText(speedText, 1, speedY, paint);
		

		String altText = (mPosValid?altFormat.format(mAltitude):"-----");
		float altX = x_alt-3*altbox+10;
		float altY = pfdY + altbox - 6;
		canvas.drawText(altText, altX, altY, paint);

		
		paint.setTextAlign(Paint.Align.CENTER);
		// Adding 360 before the modulo keeps negative values positive; heading 5 with variation
		// -10 gives -5, shown as 355.
		String hdgStr = (mPosValid?hdgFormat.format((displayedHeading+360)%360):"---");
		float hdgY = y_hdg - 6;
		canvas.drawText(hdgStr, pfdX, hdgY, paint);

		
		// Draw the range circle of the map
		// rwScale contains scale, expressed in NM
		// rwCircle contains radius of the range circle in pixels

		rwX = pfdX;
		rwY = mfdY;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(157,0,144)); paint.setStrokeWidth(2);
		canvas.drawCircle(pfdX, rwY, rwCircle, paint);
		paint.setColor(Color.rgb(248,0,228));
		paint.setTextSize(textS*0.5f);
		paint.setStyle(Paint.Style.FILL); 
		paint.setTextAlign(Paint.Align.LEFT);
		// Labels the range circle with the nautical miles its radius stands for.
		canvas.drawText(distanceFormat.format(rwScale)+"nm", rwX+rwCircle+10, rwY+12, paint);


		paint.setTextSize(textS);
		paint.setTextAlign(Paint.Align.LEFT);
		// The "+" and "-" marks are only drawn; the range is taken from the touch position as a
		// whole, with no hit test on them.
		canvas.drawText("+", 0, c_height, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText("-", c_width, c_height, paint);

	

		
		// Draw in aircraft and airports
		paint.setTextSize(textS * 0.4f);
		paint.setTextAlign(Paint.Align.CENTER);

		// A red cross at the map centre shows that there is no position fix.
		if (!mPosValid)
		{
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4);
			canvas.drawLine(rwX-20, rwY-20, rwX+20, rwY+20, paint );
			canvas.drawLine(rwX-20, rwY+20, rwX+20, rwY-20, paint );

		}
		else if (mPosValid)
		{
			// The aircraft always sits at the centre of the map
			float acX = rwX, acY = rwY, acSize=7;
			float hdgScale = 35;	// The scale of the heading line
			paint.setColor(Color.YELLOW); paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(acX, acY, acSize, paint);

			// The heading line is only drawn above 20 knots; it is 35 pixels long and the cosine
			// is negated because screen y grows downward.
			if (mSpeed>20) {
				float acSDx = hdgScale*(float) Math.sin(Math.toRadians(mHeading));
				float acSDy = -hdgScale*(float) Math.cos(Math.toRadians(mHeading));
				paint.setStrokeWidth(3); paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(acX, acY, acX+acSDx, acY+acSDy, paint);
			}
		}

		
		// Draw the airports onto the map
		if (mPosValid && mDisplayAirports)
		{
			// Finds the map's half-width and quarter-height in nautical miles, then in degrees, to
			// bound the query; with width 600, rwCircle 180 and rwScale 10, dxNmi is 10*300/180 ≈
			// 16.7, and dLon is widened by dividing by cos(latitude).
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			
			double dx, dy, dxNmi, dyNmi, dLat, dLon, lat1, lat2, lon1, lon2;
			
			dx = 0.5*c_width;
			dy = 0.25*c_height;
			
			dxNmi = rwScale*dx/rwCircle;
			dyNmi = rwScale*dy/rwCircle;
			
			dLon = 360*dxNmi/(earthCircumferenceLon*Math.cos(Math.toRadians(mLat)));
			dLat = 360*dyNmi/earthCircumferenceLat;
			
			lat1 = mLat-dLat; lat2 = mLat+dLat;
			lon1 = mLon-dLon; lon2 = mLon+dLon;
			
			// Coordinates go into the SQL text through posFormat, so the decimal separator is a
			// point whatever the device locale.
			String selection = "lat > "+posFormat.format(lat1)+" and lat < "+posFormat.format(lat2)+" and lon > "+posFormat.format(lon1)+" and lon < "+posFormat.format(lon2);
			Cursor cursor = db.query("airports", null, selection, null, null, null, null, null);
			
			// Airport labels are hidden once 30 or more rows fall in the box, to limit clutter.
			mAirportNames = cursor.getCount()<30;	// Only display airport names if there are < 30 of them
			paint.setTextSize(textS * 0.5f);
			paint.setStyle(Paint.Style.FILL); 
			paint.setColor(Color.GREEN);

			paint.setTextAlign(Paint.Align.LEFT);
			ScreenPos xy;
			double lat, lon;
			// Starting the loop from the row count skips an empty cursor; columns 1, 2 and 3 are
			// read by position as latitude, longitude and identifier.
			boolean res = cursor.getCount()>0;
			cursor.moveToFirst();
			while (res) {
				lat = cursor.getDouble(1);
				lon = cursor.getDouble(2);
				String ident = cursor.getString(3);
				xy = ll2xy(lat, lon);
				// Only airports landing inside the map half are drawn, since the query box is a
				// rectangle in degrees.
				if (xy.valid && xy.x>0 && xy.x<c_width && xy.y>y_mfd && xy.y<c_height)
				{
					canvas.drawCircle(xy.x, xy.y, 3.0f, paint);
					if (mAirportNames) canvas.drawText(ident, xy.x+5, xy.y+10, paint);
				}
				res = cursor.moveToNext();
			}
			cursor.close();
		}
		
		// Keep the screen refreshing...
		invalidate();
	}
	
	/**
	 * Projects a latitude and longitude onto the map with a flat, north-up approximation around
	 * the current position; 0.1 degree north is about 6.0 nm, which at rwScale 10 and rwCircle 180
	 * puts it about 108 pixels above the centre. Returns an invalid position without a fix.
	 */
	ScreenPos ll2xy(double lat, double lon)
	{
		ScreenPos pos;
		if (!mPosValid)
			pos = new ScreenPos(0,0,false);
		else
		{
			double dLat = lat-mLat, dLon = lon-mLon;
			double dyNmi = earthCircumferenceLat*dLat/360;	// Vertical offset in NM
			double dxNmi = earthCircumferenceLon*Math.cos(Math.toRadians(mLat))*dLon/360;	// Horizontal offset in NM
			float X, Y;
			X = rwX+(float)(rwCircle*dxNmi/rwScale);
			Y = rwY-(float)(rwCircle*dyNmi/rwScale);
			pos = new ScreenPos((int) X, (int) Y, true);
		}
		return pos;
	}
	
	/**
	 * Stores the latest touch for onDraw and returns true so later move events of the gesture keep
	 * arriving.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touchX=event.getX();
		touchY=event.getY();
		touchValid=true;
		
		return true;
	}	


	/**
	 * Takes altitude in metres and speed in metres per second, storing feet and knots; the bearing
	 * is stored unchanged in degrees.
	 */
	public void setPos(double lat, double lon, double altitude, float bearing, float speed)
	{
		mAltitude=metresToFeet*altitude;
		mLat=lat; mLon=lon; mHeading=bearing; mSpeed=(float) metresPerSecToKnots*speed;
		mPosValid=true;
	}
	/**
	 * Lets the altitude tape show the current altitude as ground level from then on.
	 */
	public void setGroundHeight()
	{
		// Sets the ground height equal to the current altitude
		mGroundHeight=mAltitude;
	}

	/**
	 * Clears the ground height and restores the default level, where a raw pitch of -90 reads as
	 * zero.
	 */
	public void reset()
	{
		mGroundHeight=0;
		mLevelPitch=-90; mLevelRoll=0;
	}
	
	/**
	 * Pitch is level minus the second angle and roll is level minus the third; with the default
	 * level a raw pitch of -90 reads as 0. Pitch is clamped to ±90 and roll to ±180.
	 */
	public void setRotation(float x1, float x2, float x3)
	{
		mRot1=x1; mRot2=x2; mRot3=x3;
		mRotValid=true;
		
		// Adjust the raw orientation by the user-selected level
		mRawPitch=mRot2; mRawRoll=mRot3;
		mPitch=mLevelPitch-mRawPitch; mRoll=mLevelRoll-mRawRoll;
		if (mPitch<-90) mPitch=-90; if (mPitch>90) mPitch=90; if (mRoll<-180) mRoll=-180; if (mRoll>180) mRoll=180;
	}
	
	/**
	 * Makes the last raw orientation read as level; mPitch and mRoll only change on the next
	 * setRotation call.
	 */
	public void setLevel()
	{
		mLevelPitch=mRawPitch; mLevelRoll=mRawRoll;
	}

}
