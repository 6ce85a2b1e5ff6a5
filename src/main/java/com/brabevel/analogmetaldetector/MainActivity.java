/*
 * Turns the device magnetometer into an analog-style metal detector screen. Each sensor event is
 * smoothed per axis by an exponential low-pass filter and combined into a field magnitude in
 * microtesla. That magnitude is shown as digits and as a rotated needle, and is compared with a
 * user-set threshold that turns readings red and starts looping sound and optional vibration.
 * onResume rereads the threshold, sound and vibration preferences before registering the listener,
 * and onPause removes the listener. A four-item arc menu opens calibration, settings, help and
 * about, and is positioned over its container once both views have been measured.
 */
package com.brabevel.analogmetaldetector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tjeannin.apprate.AppRate;

import java.util.List;
import java.util.Random;

public class MainActivity extends Activity implements SensorEventListener {
	/**
	 * Set when the alert sound starts; checked before pausing the player in onPause and when the
	 * reading falls below the threshold.
	 */
	boolean isplaying=false;
	boolean tovibrate=false;
	boolean toplay=true;
	
	private TextView xRead,yRead,zRead,cRead;
	private TextView xlabels,ylabels,zlabels;
	/**
	 * Latest raw x, y, z readings, copied from each magnetometer event.
	 */
	private float[] magnetometervalues = new float[3];
	/**
	 * Filter state per axis; it starts at zero, so the displayed values ramp up from 0 over the
	 * first readings.
	 */
	private float[] magnetometerlowpass = new float[3]; 
	private ImageView myneedle;
	private float myCurrentDegree = 0.0f;
	
	private SensorManager mySensorManager;
	private Sensor magnetometersensor;
	private List<Sensor> magpresent;
	/**
	 * 0 means the calibration hint is shown at launch; "Dont show again" sets it to 1, and onStop
	 * saves it under "intvalue".
	 */
	private int initvalue;
	MediaPlayer mp;
	private AdView myAdView;

	/**
	 * Weight given to each new sample by lowpass. With a steady input, the filtered value reaches
	 * half of it after about 17 events (0.96^17 ≈ 0.5).
	 */
	private float alpha =0.04f;
    private boolean magvaluesavailable=false;
    /**
     * Threshold in microtesla, 150 by default, replaced from the "alertpref" preference. It is
     * compared with both the combined magnitude and each rounded axis value.
     */
    private int alarmthreshold=150;

    ArcMenu arcmenu;
	/**
	 * The index of each drawable becomes the menu position in initArcMenu's switch: 0 calibration,
	 * 1 settings, 2 help, 3 about.
	 */
	private static final int[] ITEM_DRAWABLES = {
		 R.drawable.c,
		 R.drawable.s,
		 R.drawable.h,
		 R.drawable.a
	};
	 FrameLayout controlLayout;
	 int controlLayoutWidth, controlLayoutHeight;
	 int arcWidth, arcHeight;
	 /**
	  * The two global-layout callbacks can fire in either order, so each sets its own flag and the
	  * positioning runnable waits for both.
	  */
	 boolean isArcMeasureReady;
	 boolean isControlLayoutMeasureReady;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		loadsound();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Asks AppRate for a prompt after at least 0 days and 6 launches.
		ratemyapp(0,6);
		setContentView(R.layout.activity_main);
		//Reference to the Ad and load them.
	    myAdView=findViewById(R.id.homeTopId);
	    myAdView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		AdRequest myAdrequest=new AdRequest.Builder().build();
		myAdView.loadAd(myAdrequest);
		myneedle=findViewById(R.id.myneedlebackground);
		
		myneedle.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		//Inner menu added here
		arcmenu=findViewById(R.id.arc_menu);
		arcmenu.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		initArcMenu(arcmenu,ITEM_DRAWABLES);
        isControlLayoutMeasureReady = false;
        isArcMeasureReady = false;
        controlLayout=findViewById(R.id.control_layout);
        ViewTreeObserver viewTreeObserverControlLayout = controlLayout
                .getViewTreeObserver();
        if (viewTreeObserverControlLayout.isAlive()) {
            // Removes itself on the first layout pass, so the container size is captured once,
            // then tries the positioning runnable.
            viewTreeObserverControlLayout
                    .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
						@Override
                        public void onGlobalLayout() {
                            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on, so
                            // older devices use the deprecated name.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                controlLayout.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {
                                controlLayout.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                            controlLayoutWidth = controlLayout.getWidth();
                            controlLayoutHeight = controlLayout.getHeight();
                            isControlLayoutMeasureReady = true;
                            runOnUiThread(runnable);
                        }
                    });
        }
        ViewTreeObserver viewTreeObserver = arcmenu.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // Same one-shot measurement for the arc menu, which also triggers the runnable.
            viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
				@Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        arcmenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        arcmenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    arcWidth = arcmenu.getWidth();
                    arcHeight = arcmenu.getHeight();
                    isArcMeasureReady = true;
                    runOnUiThread(runnable);
                }
            });
        }
		
		
        // Main sensor manager and sensors to activity
		mySensorManager=(SensorManager)getSystemService(Context.	SENSOR_SERVICE);
		// An empty list means no magnetometer, which leads to the unsupported-device dialog
		// instead of sensor setup.
		magpresent=mySensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		
		//Checking the sensors validity
		if(magpresent.size()>0)
		{
			//Let the screen stay ON
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			//Read whether the calibration hint was dismissed before
			SharedPreferences settings=getSharedPreferences("MYINIT",MODE_PRIVATE);
			initvalue=settings.getInt("intvalue",0);
			
			//Check the initial value is 0 or not
			if(initvalue==0){ showInitialCalibration();}
			magnetometersensor=mySensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			
			
		}
		else
		{
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
			alertDialog.setTitle("Sensors missing !");
			alertDialog.setMessage("Your device does not support the Sensors required for this application to work. So this application cannot run on your device");
			alertDialog.setIcon(R.drawable.ic_launcher);
			// "Ok" only closes the dialog and leaves the activity open; "Exit" finishes it.
			alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					
				}
			});
			alertDialog.setNegativeButton("Exit",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finish();
				}
			});
			alertDialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updatePreferences();
		// updatePreferences runs first, so the first event after returning from settings already
		// uses the new threshold and switches.
		mySensorManager.registerListener(MainActivity.this, magnetometersensor, SensorManager.SENSOR_DELAY_GAME);
		if(myAdView!=null) {myAdView.resume();}
	}
	@Override
	protected void onPause() {
		super.onPause();
		mySensorManager.unregisterListener(MainActivity.this,magnetometersensor);
		// Stops a looping alert while the activity is not visible.
		if(isplaying){ mp.pause();}
		if(myAdView!=null) { myAdView.pause();}
		}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isArcMeasureReady && isControlLayoutMeasureReady) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) arcmenu
                        .getLayoutParams();
                // Negative margins centre the wider arc menu over the container. Example: arc 400
                // px and container 300 px give left = -(100/2) = -50.
                int left = -((arcWidth - controlLayoutWidth) / 2);
                // The vertical offset is reduced by convertPixelsToDp(25). At 320 dpi that is
                // 12.5, so a 100 px height difference gives (int) -(50 - 12.5) = -37.
                int top = (int) -((arcHeight - controlLayoutHeight) / 2 - MainActivity
                        .convertPixelsToDp(25, getApplicationContext()));
              layoutParams.setMargins(left, top, 0, 0);
                arcmenu.setLayoutParams(layoutParams);
            }
        }
    };
	// manage the interface here. 
    @Override 
    public void onSensorChanged(SensorEvent event)
    {
    	if(event.sensor==magnetometersensor){
    	// Only magnetometer events refresh the raw values; once magvaluesavailable is true it
    	// stays true.
    	System.arraycopy(event.values, 0, magnetometervalues, 0, event.values.length);
    	magvaluesavailable=true;
    	}
    	if(magvaluesavailable){
    		// Each axis is filtered independently with the same alpha.
    		magnetometerlowpass[0]=lowpass(magnetometervalues[0], magnetometerlowpass[0]);
    		magnetometerlowpass[1]=lowpass(magnetometervalues[1], magnetometerlowpass[1]);
    		magnetometerlowpass[2]=lowpass(magnetometervalues[2], magnetometerlowpass[2]);
    	
    		float combinedstrength; //Calculating strength..
			// Field magnitude sqrt(x² + y² + z²). Example: filtered (30, -20, 40) gives sqrt(2900)
			// ≈ 53.85, shown as 54.
			combinedstrength=(float)Math.sqrt((magnetometerlowpass[0]*magnetometerlowpass[0])+(magnetometerlowpass[1]*magnetometerlowpass[1])+(magnetometerlowpass[2]*magnetometerlowpass[2]));
			
			int combstrength=Math.round(combinedstrength);
			float analogcombstrength=combinedstrength;
			int xstrength = Math.round(magnetometerlowpass[0]);
			int ystrength = Math.round(magnetometerlowpass[1]);
			int zstrength = Math.round(magnetometerlowpass[2]);
			
			xRead=findViewById(R.id.xreadings);
			yRead=findViewById(R.id.yreadings);
			zRead=findViewById(R.id.zreadings);
			cRead=findViewById(R.id.creadings);
			xlabels=findViewById(R.id.xlabel);
			ylabels=findViewById(R.id.ylabel);
			zlabels=findViewById(R.id.zlabel);
			//Using User defined Font
			Typeface typeFace=Typeface.createFromAsset(getAssets(),"fonts/DIGITALDREAMFATSKEW.ttf");
			//Setting all fonts
			xRead.setTypeface(typeFace);
			xRead.setTextColor(Color.WHITE);
			yRead.setTypeface(typeFace);
			yRead.setTextColor(Color.WHITE);
			zRead.setTypeface(typeFace);
			zRead.setTextColor(Color.WHITE);
			cRead.setTypeface(typeFace);
			cRead.setTextColor(Color.WHITE);
			xlabels.setTypeface(typeFace);
			xlabels.setTextColor(Color.rgb(255, 234, 255));
			ylabels.setTypeface(typeFace);
			ylabels.setTextColor(Color.rgb(255, 234, 255));
			zlabels.setTypeface(typeFace);
			zlabels.setTextColor(Color.rgb(255, 234, 255));
			
			// The needle on the gauge covers 0 - 210 degrees, so the value is kept in that range
			if(analogcombstrength<0){ analogcombstrength=0;  }
			// Uses a strict comparison; a value exactly equal to the threshold matches neither
			// this branch nor the one below, so the colour and sound stay as they were.
			if (analogcombstrength>alarmthreshold){ 
				cRead.setTextColor(Color.rgb(237, 28, 36));
				//Vibration Starts here
				if(tovibrate){
					Vibrator v=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							// Vibrates for 400 ms on every event that stays above the threshold.
							v.vibrate(400);
				}
				if(toplay){
					//Alert Sound starts here
					mp.start();
					isplaying=true;
					}
			}
			if (analogcombstrength<alarmthreshold){ 
				cRead.setTextColor(Color.WHITE);
				//Alert sound stops here
				if(isplaying){
					mp.pause();
				}
			}
			
			// Past the end of the scale the needle jitters near the maximum
			if (analogcombstrength>210){ 
				// Gives 208, 209 or 210 degrees at random.
				analogcombstrength=new Random().nextInt(3)+208;
			
		}
			
				
						// Compares the signed axis value, so a strongly negative axis stays white.
						if(xstrength>alarmthreshold){ xRead.setTextColor(Color.rgb(237, 28, 36)); }
						else{ xRead.setTextColor(Color.WHITE); }
						if(ystrength>alarmthreshold){ yRead.setTextColor(Color.rgb(237, 28, 36)); }
						else{ yRead.setTextColor(Color.WHITE); }
						if(zstrength>alarmthreshold){ zRead.setTextColor(Color.rgb(237, 28, 36)); }
						else{ zRead.setTextColor(Color.WHITE); }
						xRead.setText(String.valueOf(xstrength));
						yRead.setText(String.valueOf(ystrength));
						zRead.setText(String.valueOf(zstrength));
						// Concatenates onto a String, so 54 is shown as "54μT".
						cRead.setText(String.valueOf(combstrength)+'\u03BC'+'T');
						
						
						xlabels.setText("x");
						ylabels.setText("y");
						zlabels.setText("z");
						
						
						// Turns the needle from its previous angle to the new one around its
						// centre. One microtesla maps to one degree, so 45 μT points to 45°.
						// fillAfter keeps the needle at the end angle between events.
						Animation an=new RotateAnimation(myCurrentDegree,analogcombstrength,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
						an.setDuration(10);
						an.setRepeatCount(0);
						an.setRepeatMode(Animation.REVERSE);
						an.setFillAfter(true);
						myneedle.startAnimation(an);
						myCurrentDegree=analogcombstrength;
						
			}
				
			 	
    }
    /**
     * Exponential smoothing. Example: last 0 and current 50 give 0*0.96 + 50*0.04 = 2.
     */
    private float lowpass(float current,float last){  
    	return last*(1-alpha)+current*alpha;
    	}

    //On Click on each menu
    private void initArcMenu(ArcMenu menu, int[] itemDrawables) {
		// Each listener captures its own loop index, which picks the switch case.
		final int itemCount = itemDrawables.length;
		for (int i = 0; i < itemCount; i++) {
			ImageView item = new ImageView(this);
			item.setImageResource(itemDrawables[i]);
			final int position = i;
			menu.addItem(item, new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch(position){
					case 0:
						showCalibration();
						break;
					case 1:
						Intent intent= new Intent(getApplicationContext(),SetPreferenceActivity.class);
						startActivity(intent);
						break;
					case 2:
						showHelp();
						break;
					case 3:
						showAbout();
						break;
					
					}
				}
			});
		}
	}
// Converts pixels to DP
    public static float convertPixelsToDp(float px, Context context) {
    	Resources resources = context.getResources();
    	DisplayMetrics metrics = resources.getDisplayMetrics();
    	// Divides by the density scale, densityDpi / 160. Example: 25 px at 320 dpi gives 12.5.
    	return px / (metrics.densityDpi / 160f);
    	}
    
    protected void showAbout() {
		// Inflates the about layout into a dialog with a single "OK" button that dismisses it.
		View messageView=getLayoutInflater().inflate(R.layout.aboutusmodified, null,false);
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("About us");
		builder.setView(messageView);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		builder.create();
		builder.show();
	}
    protected void showHelp() {
		// Same dialog pattern as showAbout, using the help layout.
		View messageView=getLayoutInflater().inflate(R.layout.myhelp, null,false);
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Help");
		builder.setView(messageView);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		builder.create();
		builder.show();
	}
    protected void showCalibration() {
		// Calibration dialog opened from the menu; it has no opt-out button, unlike the launch
		// version.
		View messageView=getLayoutInflater().inflate(R.layout.showcalibration, null,false);
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Calibrate");
		builder.setView(messageView);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		builder.create();
		builder.show();
	}
    private void showInitialCalibration() {
    	// Shown at launch while initvalue is 0, with the same layout as showCalibration.
    	View messageView=getLayoutInflater().inflate(R.layout.showcalibration, null,false);
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Calibrate");
		builder.setView(messageView);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		builder.setNegativeButton("Dont show again",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only changes the field; onStop writes it to preferences, and later launches then
				// skip this dialog.
				initvalue=1;
				dialog.dismiss();
				
			}
		});
		builder.create();
		builder.show();
		
		
		
	}
    
    public void loadsound(){
    	// Frees any earlier player before replacing it.
    	if(mp!=null){ mp.release();} 
		 mp=MediaPlayer.create(getApplicationContext(), R.raw.soundfinal); //Sound file
		 mp.setLooping(true);

    }
    
    private void updatePreferences(){
		//Reads the data from the preferences Screen
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The threshold is stored as a string, so it is parsed here; parseInt throws if the stored
		// text is not an integer. Each value falls back to its current field value when the key is
		// absent.
		alarmthreshold=Integer.parseInt(preferences.getString("alertpref",String.valueOf(alarmthreshold)));
		tovibrate=preferences.getBoolean("vibrate",tovibrate);
		toplay=preferences.getBoolean("sound",toplay);
		
	}
    
    public void ratemyapp(int days,int launch)
	{
		// The buttons have no listeners of their own; the builder is handed to AppRate as its
		// custom dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle("Rate Us !")
        .setIcon(R.drawable.ic_launcher)
        .setMessage("If you like this app, Please take a moment to Rate it. Thanks for your support")
        .setPositiveButton("Rate it!", null)
        .setNegativeButton("No Thanks", null)
        .setNeutralButton("Later", null);

final AppRate rate = new AppRate(this)
		.setCustomDialog(builder)
		.setMinDaysUntilPrompt(days)
		.setMinLaunchesUntilPrompt(launch)
		.setShowIfAppHasCrashed(false)
		.setOnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichbutton) {
			}
			
		});
// Starts AppRate's launch and day tracking with the limits set above.
rate.init();
}
    @Override
	protected void onDestroy()
	{	super.onDestroy();
	if(myAdView!=null) { myAdView.destroy();}
	// Releases the player created in loadsound.
	if(mp!=null){ mp.release();}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		//Store the app already opened value
					SharedPreferences settings=getSharedPreferences("MYINIT",MODE_PRIVATE);
					SharedPreferences.Editor editor=settings.edit();
					// Saved on every stop, so a "Dont show again" choice persists even if the
					// activity is destroyed afterward.
					editor.putInt("intvalue",initvalue);
					editor.commit();
	}
}
