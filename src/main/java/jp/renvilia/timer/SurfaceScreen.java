/*
 * Draws a minutes-and-seconds display on a SurfaceView, repainting it ten times a second from a
 * background scheduled thread. init registers the surface callbacks, derives the scaled layout
 * offsets from fscXFinal, and pre-renders the background, the segment backdrop, ten digit images,
 * a blank and the minute and second labels. start schedules draw, which reads strFUN and strBYOU,
 * both set from outside, and paints each character at a fixed offset. Almost all state is static
 * and shared by every instance, and calls must run init before start.
 */
package jp.renvilia.timer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SurfaceScreen extends SurfaceView implements SurfaceHolder.Callback {

/**
 * Assigned in init and used by the static draw, so frames go to the holder of the view that ran
 * init most recently.
 */
private static SurfaceHolder holder;
static int 	iSrvCenterW	= -1;
static int	iSrvCenterH = -1;
static Rect rcSrv;
static Rect rcDst;
static Rect rcSrc;
static Rect rcDstfull;
/**
 * Set true in surfaceCreated and false in surfaceDestroyed.
 */
public static boolean	bCreated;
public static int	iSurfHeight = -1;
public static int	iSurfWidth =  -1;
/**
 * surfaceChanged uses these two as a 4:3 ratio.
 */
static int	iAspect1 = 4;
static int	iAspect2 = 3;
public static int	iBmpSizeX = 600;
public static int	iBmpSizeY = 800;
static float		fscXFinal;
static Bitmap bmpTemp;
public static Bitmap	backimage;
public static Bitmap[]	bmpNUM = {null,null,null,null,null,null,null,null,null,null};
public static Bitmap	bmpBLANK;
public static Bitmap	bmpFUN;
public static Bitmap	bmpBYO;
public static Bitmap	bmpSegBack;
public static String strBYOU = "00";
public static String strFUN ="00";
/**
 * Added to the y position of the segment backdrop and of every digit and label, so the whole row
 * moves together.
 */
static int iTopPlus=0;
/**
 * Each iFixed_N is the layout coordinate N times fscXFinal, truncated; with fscXFinal 1.5,
 * iFixed_141 is 211 and iFixed_13 is 19.
 */
static int iFixed_13;
static int iFixed_50;
static int iFixed_150;
static int iFixed_104;
static int iFixed_141;
static int iFixed_240;
static int iFixed_300;
static int iFixed_400;
static int iFixed_490;
public static ScheduledExecutorService executor;
public int iScrPosX;
public int iScrPosY;
public Bitmap[] image = {null,null,null,null,null};      // Bitmapのインスタンスbitmapを、5つ保持する配列．
public Rect rcSrcDraw = null;
public Rect rcDstDraw = null;
Rect rcSrcfull = null;
public Rect rcSrcSeg = null;
public Rect rcSrcFunbyo = null;
public Rect rcDstFun = null;
public Rect rcDstByo = null;

public SurfaceScreen(Context context) {
    super(context);
}
    
public SurfaceScreen(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The surface uses RGB_565, the same format as backimage.
    getHolder().setFormat(PixelFormat.RGB_565);
}

public void init() {
    holder = this.getHolder();
    holder.addCallback(this);
    setFocusable(true);
    requestFocus();	

    Rect rcSrcTemp;
    Rect rcDstTemp;


    rcSrcTemp = new Rect();
    rcDstTemp = new Rect();

    // fscXFinal must be set before init, because every offset here and every scaled bitmap size
    // below multiplies by it.
    iFixed_13 = (int)(13 * fscXFinal);
    iFixed_50 = (int)(50 * fscXFinal);
    iFixed_150 = (int)(150 * fscXFinal);
    iFixed_104 = (int)(104 * fscXFinal);
    iFixed_141 = (int)(141 * fscXFinal);
    iFixed_240 = (int)(240 * fscXFinal);
    iFixed_300 = (int)(300 * fscXFinal);
    iFixed_400 = (int)(400 * fscXFinal);
    iFixed_490 = (int)(490 * fscXFinal);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    Resources res = getContext().getResources();

    bmpTemp = BitmapFactory.decodeResource(res, R.drawable.back);
    // Sized from MainActivity.FLO's width and height; draw paints it at 0,0 each frame without
    // scaling it again.
    backimage = Bitmap.createBitmap( MainActivity.FLO.getWidth(),  MainActivity.FLO.getHeight(), Bitmap.Config.RGB_565);

    Canvas c = new Canvas(backimage);
    rcSrcTemp.left = 0;
    rcSrcTemp.top = 0;
    rcSrcTemp.right = bmpTemp.getWidth();
    rcSrcTemp.bottom = bmpTemp.getHeight();
    rcDstTemp.left = 0;
    rcDstTemp.top = 0;
    rcDstTemp.right = backimage.getWidth();
    rcDstTemp.bottom = backimage.getHeight();

    // Stretches the back drawable over the whole of backimage; the filter flag smooths the
    // resampling.
    c.drawBitmap(bmpTemp, rcSrcTemp, rcDstTemp, paint);

    bmpTemp = BitmapFactory.decodeResource(res, R.drawable.segback);
    // Overlay bitmaps use ARGB_8888 so that transparent areas stay see-through over the
    // background; a 100x150 resource at fscXFinal 1.5 becomes 150x225.
    bmpSegBack = Bitmap.createBitmap( (int)(bmpTemp.getWidth() * fscXFinal),  (int)(bmpTemp.getHeight() * fscXFinal), Bitmap.Config.ARGB_8888);
      Canvas s = new Canvas(bmpSegBack);
    rcSrcTemp.left = 0;
    rcSrcTemp.top = 0;
    rcSrcTemp.right = bmpTemp.getWidth();
    rcSrcTemp.bottom = bmpTemp.getHeight();
      rcDstTemp.left = 0;
      rcDstTemp.top = 0;
      rcDstTemp.right = bmpSegBack.getWidth();
      rcDstTemp.bottom = bmpSegBack.getHeight();
    s.drawBitmap(bmpTemp, rcSrcTemp, rcDstTemp, paint);

    // Each digit's image lands at the index equal to that digit, which lets drawTime index bmpNUM
    // by the parsed character.
    for (int ii=0; ii<=9; ii++) {
    		switch (ii) {  
    			case 0: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n0);
    			break;
    			case 1: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n1);
    			break;
    			case 2: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n2);
    			break;
    			case 3: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n3);
    			break;
    			case 4: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n4);
    			break;
    			case 5: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n5);
    			break;
    			case 6: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n6);
    			break;
    			case 7: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n7);
    			break;
    			case 8: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n8);
    			break;
    			case 9: 	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.n9);
    			break;
    		}
    		bmpNUM[ii] = Bitmap.createBitmap( (int)(bmpTemp.getWidth() * fscXFinal),  (int)(bmpTemp.getHeight() * fscXFinal), Bitmap.Config.ARGB_8888);
    		Canvas n = new Canvas(bmpNUM[ii]);
    		rcSrcTemp.left = 0;
    		rcSrcTemp.top = 0;
    		rcSrcTemp.right = bmpTemp.getWidth();
    		rcSrcTemp.bottom = bmpTemp.getHeight();
    		rcDstTemp.left = 0;
    		rcDstTemp.top = 0;
    		rcDstTemp.right = bmpNUM[ii].getWidth();
    		rcDstTemp.bottom = bmpNUM[ii].getHeight();
    		n.drawBitmap(bmpTemp, rcSrcTemp, rcDstTemp, paint);
    }
    bmpTemp = BitmapFactory.decodeResource(res, R.drawable.blank);
    bmpBLANK = Bitmap.createBitmap( (int)(bmpTemp.getWidth() * fscXFinal),  (int)(bmpTemp.getHeight() * fscXFinal), Bitmap.Config.ARGB_8888);
      Canvas b = new Canvas(bmpBLANK);
    rcSrcTemp.left = 0;
    rcSrcTemp.top = 0;
    rcSrcTemp.right = bmpTemp.getWidth();
    rcSrcTemp.bottom = bmpTemp.getHeight();
      rcDstTemp.left = 0;
      rcDstTemp.top = 0;
      rcDstTemp.right = bmpBLANK.getWidth();
      rcDstTemp.bottom = bmpBLANK.getHeight();
    b.drawBitmap(bmpTemp, rcSrcTemp, rcDstTemp, paint);
    // Locale.JAPAN is ja_JP, so the Japanese labels are used only for that exact default locale;
    // plain "ja" or any other locale gets the min and sec images.
    if (Locale.JAPAN.equals(Locale.getDefault())) {
  		bmpTemp = BitmapFactory.decodeResource(res, R.drawable.fun);
    } else {
     	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.min);    	
     }
    bmpFUN = Bitmap.createBitmap( (int)(bmpTemp.getWidth() * fscXFinal),  (int)(bmpTemp.getHeight() * fscXFinal), Bitmap.Config.ARGB_8888);
      Canvas f = new Canvas(bmpFUN);
    rcSrcTemp.left = 0;
    rcSrcTemp.top = 0;
    rcSrcTemp.right = bmpTemp.getWidth();
    rcSrcTemp.bottom = bmpTemp.getHeight();
      rcDstTemp.left = 0;
      rcDstTemp.top = 0;
      rcDstTemp.right = bmpFUN.getWidth();
      rcDstTemp.bottom = bmpFUN.getHeight();
    f.drawBitmap(bmpTemp, rcSrcTemp, rcDstTemp, paint);
    if (Locale.JAPAN.equals(Locale.getDefault())) {
  		bmpTemp = BitmapFactory.decodeResource(res, R.drawable.byo);
    } else {
     	bmpTemp = BitmapFactory.decodeResource(res, R.drawable.sec);    	
     }
    bmpBYO = Bitmap.createBitmap( (int)(bmpTemp.getWidth() * fscXFinal),  (int)(bmpTemp.getHeight() * fscXFinal), Bitmap.Config.ARGB_8888);
      Canvas r = new Canvas(bmpBYO);
    rcSrcTemp.left = 0;
    rcSrcTemp.top = 0;
    rcSrcTemp.right = bmpTemp.getWidth();
    rcSrcTemp.bottom = bmpTemp.getHeight();
      rcDstTemp.left = 0;
      rcDstTemp.top = 0;
      rcDstTemp.right = bmpBYO.getWidth();
      rcDstTemp.bottom = bmpBYO.getHeight();
    r.drawBitmap(bmpTemp, rcSrcTemp, rcDstTemp, paint);
    
    // Releases only the last decoded resource bitmap; the scaled copies built from it are kept.
    if (bmpTemp != null) {
        bmpTemp.recycle();
        bmpTemp = null;
    }


}


/**
 * Creates a new single-thread scheduler whose first draw runs at once and then every 100 ms at a
 * fixed rate, off the UI thread.
 */
public static void start() {
	 
		  executor = Executors.newSingleThreadScheduledExecutor();
		  executor.scheduleAtFixedRate(new Runnable() { 

		    public void run() {

		        // If draw throws, the scheduler suppresses every later run, and the display stops
		        // updating.
		        draw();
		      } 
		  }, 0, 100, TimeUnit.MILLISECONDS);

	}


public void surfaceCreated(SurfaceHolder holder) {
	
	bCreated = true;


}


/**
 * Fits a 4:3 area inside the surface and centres it in rcDstDraw. In portrait with 1080x1920, the
 * height becomes 1080/3*4 = 1440, the centre is 540,960 and the rect is 0,240 to 1080,1680.
 */
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	int	viewCenterW;
	int	viewCenterH;
	Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息

	int ori = mConfiguration.orientation; //获取屏幕方向
	iSurfWidth = width;
	iSurfHeight = height;
	if (ori == Configuration.ORIENTATION_LANDSCAPE) {
		// The division happens before the multiplication, so a height of 1000 gives 333*4 = 1332,
		// not 1333.
		iSurfWidth = height / iAspect2 * iAspect1;
	} else {
		iSurfHeight = width / iAspect2 * iAspect1;
	}
	viewCenterW = width / 2;
	viewCenterH = height / 2;
	rcDstDraw = new Rect(viewCenterW - (iSurfWidth / 2), viewCenterH - (iSurfHeight / 2), 
						 viewCenterW - (iSurfWidth / 2) + iSurfWidth, viewCenterH - (iSurfHeight / 2) + iSurfHeight);
	// Covers the whole surface, with no ratio applied.
	rcDstfull = new Rect(0, 0, width, height);

}


public void surfaceDestroyed(SurfaceHolder holder) {

	bCreated = false;
    // Shutdown stops further periodic draw ticks, and a draw under way is let finish before all
    // bitmaps are released, so init() must run again before start().
    if (executor != null) {
        executor.shutdown();
        try {
            // Waits at most one second; an interrupt is ignored and the cleanup goes on.
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        executor = null;
    }
    // Each slot is recycled only when filled and is then nulled, so a second destroy skips it.
    if (image[0] != null) {
        image[0].recycle();
        image[0] = null;
    }
    if (image[1] != null) {
        image[1].recycle();
        image[1] = null;
    }
    if (image[2] != null) {
        image[2].recycle();
        image[2] = null;
    }
    if (image[3] != null) {
        image[3].recycle();
        image[3] = null;
    }
    if (image[4] != null) {
        image[4].recycle();
        image[4] = null;
    }
    for (int ii=0; ii<=9; ii++) {
	    if (bmpNUM[ii] != null) {
	        bmpNUM[ii].recycle();
	        bmpNUM[ii] = null;
	    }
	}
    if (bmpBLANK != null) {
        bmpBLANK.recycle();
        bmpBLANK = null;
    }
    if (bmpFUN != null) {
        bmpFUN.recycle();
        bmpFUN = null;
    }
    if (bmpBYO != null) {
        bmpBYO.recycle();
        bmpBYO = null;
    }
    if (bmpSegBack != null) {
        bmpSegBack.recycle();
        bmpSegBack = null;
    }


}


/**
 * Draws one character at x = left on the digit row: a single space draws the blank image, and any
 * other text is parsed as a digit 0-9 that indexes bmpNUM, so a non-digit throws
 * NumberFormatException.
 */
private static void drawTime(Canvas canvas, String strfunbyo, int left) {
	
 	if (strfunbyo.equals(" ")) {
		canvas.drawBitmap(bmpBLANK, left, iFixed_141 + iTopPlus,  null);
 	} else {
 		int i = Integer.parseInt(strfunbyo);
 		canvas.drawBitmap(bmpNUM[i], left, iFixed_141 + iTopPlus,  null);
 	}

 	return;	
}

/**
 * Paints one full frame on the executor thread. The background goes down first so that it covers
 * the previous frame, and then come the two minute digits, the minute label, the two second digits
 * and the second label, at x offsets of 50, 150, 240, 300, 400 and 490 before scaling.
 */
public static void draw() {

	Canvas canvas = null;

	  try {
		  // lockCanvas gives null when the surface is not available, so that tick is skipped and
		  // the next one tries again.
		  canvas = holder.lockCanvas();
			 if (canvas == null) return;
			canvas.drawBitmap(backimage, 0, 0,  null);  
			canvas.drawBitmap(bmpSegBack, iFixed_13, iFixed_104 + iTopPlus,  null);  
			
			// An empty value is stored back as "00". Otherwise "05" draws 0 and then 5, and " 5"
			// draws the blank and then 5.
			if (strFUN.isEmpty()) {
				strFUN ="00";
			}
 	 		drawTime(canvas, strFUN.substring(0, 1), iFixed_50);
 	 		drawTime(canvas, strFUN.substring(1, 2), iFixed_150);
			canvas.drawBitmap(bmpFUN, iFixed_240, iFixed_141 + iTopPlus,  null);
			if (strBYOU.isEmpty()) {
				strBYOU = "00";
			}
			drawTime(canvas, strBYOU.substring(0, 1), iFixed_300);
			drawTime(canvas, strBYOU.substring(1, 2), iFixed_400);
			
			canvas.drawBitmap(bmpBYO, iFixed_490, iFixed_141 + iTopPlus,  null);
		} finally {
	// 例外が発生しても、発生しなくてもcanvasだけは更新
		  if (canvas != null) {
			  holder.unlockCanvasAndPost(canvas);
		  }
	  }




}
}
