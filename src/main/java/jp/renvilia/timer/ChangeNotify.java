/*
 * Keeps an ongoing status-bar notification that counts down the time left on a timer while this
 * service runs. onCreate reads a start time and a duration from the "Run_Status" preferences, then
 * starts one background executor that calls CountProc every 100 ms. CountProc turns the time left
 * into an "MM:SS" string, and only when that string changes does updateNotify repost the
 * notification with that text and an icon chosen by getNoticon. onStartCommand posts the first
 * notification and, on Android O and later, rebuilds the channel and puts the service in the
 * foreground; onDestroy stops the executor and removes the notifications.
 */
package jp.renvilia.timer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChangeNotify extends Service {

    // ステータスバー
    public NotificationManager notificationManager = null;

    /**
     * Compared with System.currentTimeMillis, so it holds a wall-clock start time in milliseconds.
     * It is only loaded by Restore_State; if the preference key is missing, 0 stays, passed
     * becomes the whole current time, and the display clamps to 00:00.
     */
    private long StartSeed = 0;
    /**
     * Length of the countdown in milliseconds, loaded by Restore_State; the time left is this
     * minus the time passed since StartSeed.
     */
    private long SetSeed = 0;

    /**
     * Every post uses this one id, so each notify or startForeground call replaces the earlier
     * countdown notification instead of adding another one.
     */
    private int notifyID = 1;

    /**
     * Holds the last string that was posted. It starts empty and makeNotifyString never returns an
     * empty string, so the first tick always posts.
     */
    private String lastTimeString = "";

    /**
     * Static, so it outlives one service instance; onCreate shuts down any executor left by an
     * earlier instance before it starts its own, which keeps a single ticker running.
     */
    private static ScheduledExecutorService scrThread;

    /**
     * Rebuilt on every post. onStartCommand runs on the main thread and updateNotify runs on the
     * executor thread, and both are synchronized on the service, so the two never write this field
     * or builder at the same time.
     */
    private Notification notification;
    private NotificationCompat.Builder builder;
    private NotificationChannel channel;
    /**
     * The same id is used to create the channel in onStartCommand and to build each update in
     * updateNotify on Android O and later; title is both the channel's name and the first
     * notification's title.
     */
    String channelId = "service"; // The id of the channel.
    String title     = "Kitchen Timer";




    // バインド時に呼ばれる。
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only works when started.
        return null;
    }

    // サービスが生まれたときに呼ばれる。
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here so the notification manager is ready before the first tick, which runs 100
        // ms later on the executor thread.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // 開始時間を取り出す
        Restore_State();

        // スレッド開始
        // 前に実行されてる場合は停止させる
        if (scrThread != null) {
            // shutdown stops the earlier instance's periodic CountProc task from being scheduled
            // again, so two tickers never post over each other.
            scrThread.shutdown();
            scrThread = null;
        }
        // The text changes only once a second, but polling at a fixed 100 ms rate keeps each
        // change within a tenth of a second of the real boundary; CountProc drops the repeated
        // strings.
        scrThread = Executors.newSingleThreadScheduledExecutor();//シングルスレッド

        //0.1秒ごとに1秒の処理を実行
        scrThread.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the executor thread, not the main thread; this is why
                        // updateNotify is synchronized.
                        CountProc();
                    }
                },
                100, 100, TimeUnit.MILLISECONDS);

    }


    /**
     * Compares with lastTimeString so updateNotify, which rebuilds the PendingIntent and the whole
     * notification, runs about once a second. For example, ten ticks that all yield "02:59" post
     * only once.
     */
    public void CountProc()
    {
        String SCR_STRING = makeNotifyString();
        if (!lastTimeString.equals(SCR_STRING)) {
            lastTimeString = SCR_STRING;
            updateNotify( SCR_STRING );
        }
    }

    /**
     * Reads both values once from the private "Run_Status" preferences, using the current field
     * values (the initial zeros at onCreate) as defaults. Values written to the preferences later
     * are not seen until the service is created again.
     */
    public void Restore_State()
    {
        Context context = getApplicationContext();
        //設定読み込み
        SharedPreferences data = context.getSharedPreferences("Run_Status", Context.MODE_PRIVATE);
        SetSeed = data.getLong("SetSeed", SetSeed);
        StartSeed = data.getLong("StartSeed", StartSeed);
    }





    /**
     * Picks the small icon from an "MM:SS" string. With one minute or more left it shows the
     * minute count, and under a minute it shows the seconds. Examples: "02:59" gives noticon02,
     * "01:30" gives noticon01 because minutes are rounded down, "00:45" gives noticon45, and
     * "00:00" skips both blocks and reaches the final noticon00 return.
     */
    private int getNoticon( String SCR_STRING )
    {
        final int	NOTICON_SPC = R.drawable.noticonspc;


        // Takes the first two characters as minutes and the last two as seconds, so it depends on
        // the exact five-character layout that makeNotifyString builds.
        String LeftStr = leftstring( SCR_STRING, 2 );
        String RightStr = rightstring( SCR_STRING, 2 );

        // Minutes "00" go to the seconds lookup unless the seconds are also "00"; that case falls
        // through to the noticon00 return after the if-else.
        if( LeftStr.equals("00") ) {
            if( !RightStr.equals("00") ) {
                if( RightStr.equals("01") ) return(R.drawable.noticon01);
                if( RightStr.equals("02") ) return(R.drawable.noticon02);
                if( RightStr.equals("03") ) return(R.drawable.noticon03);
                if( RightStr.equals("04") ) return(R.drawable.noticon04);
                if( RightStr.equals("05") ) return(R.drawable.noticon05);
                if( RightStr.equals("06") ) return(R.drawable.noticon06);
                if( RightStr.equals("07") ) return(R.drawable.noticon07);
                if( RightStr.equals("08") ) return(R.drawable.noticon08);
                if( RightStr.equals("09") ) return(R.drawable.noticon09);
                if( RightStr.equals("10") ) return(R.drawable.noticon10);
                if( RightStr.equals("11") ) return(R.drawable.noticon11);
                if( RightStr.equals("12") ) return(R.drawable.noticon12);
                if( RightStr.equals("13") ) return(R.drawable.noticon13);
                if( RightStr.equals("14") ) return(R.drawable.noticon14);
                if( RightStr.equals("15") ) return(R.drawable.noticon15);
                if( RightStr.equals("16") ) return(R.drawable.noticon16);
                if( RightStr.equals("17") ) return(R.drawable.noticon17);
                if( RightStr.equals("18") ) return(R.drawable.noticon18);
                if( RightStr.equals("19") ) return(R.drawable.noticon19);
                if( RightStr.equals("20") ) return(R.drawable.noticon20);
                if( RightStr.equals("21") ) return(R.drawable.noticon21);
                if( RightStr.equals("22") ) return(R.drawable.noticon22);
                if( RightStr.equals("23") ) return(R.drawable.noticon23);
                if( RightStr.equals("24") ) return(R.drawable.noticon24);
                if( RightStr.equals("25") ) return(R.drawable.noticon25);
                if( RightStr.equals("26") ) return(R.drawable.noticon26);
                if( RightStr.equals("27") ) return(R.drawable.noticon27);
                if( RightStr.equals("28") ) return(R.drawable.noticon28);
                if( RightStr.equals("29") ) return(R.drawable.noticon29);
                if( RightStr.equals("30") ) return(R.drawable.noticon30);
                if( RightStr.equals("31") ) return(R.drawable.noticon31);
                if( RightStr.equals("32") ) return(R.drawable.noticon32);
                if( RightStr.equals("33") ) return(R.drawable.noticon33);
                if( RightStr.equals("34") ) return(R.drawable.noticon34);
                if( RightStr.equals("35") ) return(R.drawable.noticon35);
                if( RightStr.equals("36") ) return(R.drawable.noticon36);
                if( RightStr.equals("37") ) return(R.drawable.noticon37);
                if( RightStr.equals("38") ) return(R.drawable.noticon38);
                if( RightStr.equals("39") ) return(R.drawable.noticon39);
                if( RightStr.equals("40") ) return(R.drawable.noticon40);
                if( RightStr.equals("41") ) return(R.drawable.noticon41);
                if( RightStr.equals("42") ) return(R.drawable.noticon42);
                if( RightStr.equals("43") ) return(R.drawable.noticon43);
                if( RightStr.equals("44") ) return(R.drawable.noticon44);
                if( RightStr.equals("45") ) return(R.drawable.noticon45);
                if( RightStr.equals("46") ) return(R.drawable.noticon46);
                if( RightStr.equals("47") ) return(R.drawable.noticon47);
                if( RightStr.equals("48") ) return(R.drawable.noticon48);
                if( RightStr.equals("49") ) return(R.drawable.noticon49);
                if( RightStr.equals("50") ) return(R.drawable.noticon50);
                if( RightStr.equals("51") ) return(R.drawable.noticon51);
                if( RightStr.equals("52") ) return(R.drawable.noticon52);
                if( RightStr.equals("53") ) return(R.drawable.noticon53);
                if( RightStr.equals("54") ) return(R.drawable.noticon54);
                if( RightStr.equals("55") ) return(R.drawable.noticon55);
                if( RightStr.equals("56") ) return(R.drawable.noticon56);
                if( RightStr.equals("57") ) return(R.drawable.noticon57);
                if( RightStr.equals("58") ) return(R.drawable.noticon58);
                if( RightStr.equals("59") ) return(R.drawable.noticon59);
                // Fallback for seconds that are not "01" through "59".
                return( NOTICON_SPC );
            }
        }else{
            // One or more minutes left: the icon number is the minute count, from 01 to 99.
            if( LeftStr.equals("01") ) return(R.drawable.noticon01);
            if( LeftStr.equals("02") ) return(R.drawable.noticon02);
            if( LeftStr.equals("03") ) return(R.drawable.noticon03);
            if( LeftStr.equals("04") ) return(R.drawable.noticon04);
            if( LeftStr.equals("05") ) return(R.drawable.noticon05);
            if( LeftStr.equals("06") ) return(R.drawable.noticon06);
            if( LeftStr.equals("07") ) return(R.drawable.noticon07);
            if( LeftStr.equals("08") ) return(R.drawable.noticon08);
            if( LeftStr.equals("09") ) return(R.drawable.noticon09);
            if( LeftStr.equals("10") ) return(R.drawable.noticon10);
            if( LeftStr.equals("11") ) return(R.drawable.noticon11);
            if( LeftStr.equals("12") ) return(R.drawable.noticon12);
            if( LeftStr.equals("13") ) return(R.drawable.noticon13);
            if( LeftStr.equals("14") ) return(R.drawable.noticon14);
            if( LeftStr.equals("15") ) return(R.drawable.noticon15);
            if( LeftStr.equals("16") ) return(R.drawable.noticon16);
            if( LeftStr.equals("17") ) return(R.drawable.noticon17);
            if( LeftStr.equals("18") ) return(R.drawable.noticon18);
            if( LeftStr.equals("19") ) return(R.drawable.noticon19);
            if( LeftStr.equals("20") ) return(R.drawable.noticon20);
            if( LeftStr.equals("21") ) return(R.drawable.noticon21);
            if( LeftStr.equals("22") ) return(R.drawable.noticon22);
            if( LeftStr.equals("23") ) return(R.drawable.noticon23);
            if( LeftStr.equals("24") ) return(R.drawable.noticon24);
            if( LeftStr.equals("25") ) return(R.drawable.noticon25);
            if( LeftStr.equals("26") ) return(R.drawable.noticon26);
            if( LeftStr.equals("27") ) return(R.drawable.noticon27);
            if( LeftStr.equals("28") ) return(R.drawable.noticon28);
            if( LeftStr.equals("29") ) return(R.drawable.noticon29);
            if( LeftStr.equals("30") ) return(R.drawable.noticon30);
            if( LeftStr.equals("31") ) return(R.drawable.noticon31);
            if( LeftStr.equals("32") ) return(R.drawable.noticon32);
            if( LeftStr.equals("33") ) return(R.drawable.noticon33);
            if( LeftStr.equals("34") ) return(R.drawable.noticon34);
            if( LeftStr.equals("35") ) return(R.drawable.noticon35);
            if( LeftStr.equals("36") ) return(R.drawable.noticon36);
            if( LeftStr.equals("37") ) return(R.drawable.noticon37);
            if( LeftStr.equals("38") ) return(R.drawable.noticon38);
            if( LeftStr.equals("39") ) return(R.drawable.noticon39);
            if( LeftStr.equals("40") ) return(R.drawable.noticon40);
            if( LeftStr.equals("41") ) return(R.drawable.noticon41);
            if( LeftStr.equals("42") ) return(R.drawable.noticon42);
            if( LeftStr.equals("43") ) return(R.drawable.noticon43);
            if( LeftStr.equals("44") ) return(R.drawable.noticon44);
            if( LeftStr.equals("45") ) return(R.drawable.noticon45);
            if( LeftStr.equals("46") ) return(R.drawable.noticon46);
            if( LeftStr.equals("47") ) return(R.drawable.noticon47);
            if( LeftStr.equals("48") ) return(R.drawable.noticon48);
            if( LeftStr.equals("49") ) return(R.drawable.noticon49);
            if( LeftStr.equals("50") ) return(R.drawable.noticon50);
            if( LeftStr.equals("51") ) return(R.drawable.noticon51);
            if( LeftStr.equals("52") ) return(R.drawable.noticon52);
            if( LeftStr.equals("53") ) return(R.drawable.noticon53);
            if( LeftStr.equals("54") ) return(R.drawable.noticon54);
            if( LeftStr.equals("55") ) return(R.drawable.noticon55);
            if( LeftStr.equals("56") ) return(R.drawable.noticon56);
            if( LeftStr.equals("57") ) return(R.drawable.noticon57);
            if( LeftStr.equals("58") ) return(R.drawable.noticon58);
            if( LeftStr.equals("59") ) return(R.drawable.noticon59);
            if( LeftStr.equals("60") ) return(R.drawable.noticon60);
            if( LeftStr.equals("61") ) return(R.drawable.noticon61);
            if( LeftStr.equals("62") ) return(R.drawable.noticon62);
            if( LeftStr.equals("63") ) return(R.drawable.noticon63);
            if( LeftStr.equals("64") ) return(R.drawable.noticon64);
            if( LeftStr.equals("65") ) return(R.drawable.noticon65);
            if( LeftStr.equals("66") ) return(R.drawable.noticon66);
            if( LeftStr.equals("67") ) return(R.drawable.noticon67);
            if( LeftStr.equals("68") ) return(R.drawable.noticon68);
            if( LeftStr.equals("69") ) return(R.drawable.noticon69);
            if( LeftStr.equals("70") ) return(R.drawable.noticon70);
            if( LeftStr.equals("71") ) return(R.drawable.noticon71);
            if( LeftStr.equals("72") ) return(R.drawable.noticon72);
            if( LeftStr.equals("73") ) return(R.drawable.noticon73);
            if( LeftStr.equals("74") ) return(R.drawable.noticon74);
            if( LeftStr.equals("75") ) return(R.drawable.noticon75);
            if( LeftStr.equals("76") ) return(R.drawable.noticon76);
            if( LeftStr.equals("77") ) return(R.drawable.noticon77);
            if( LeftStr.equals("78") ) return(R.drawable.noticon78);
            if( LeftStr.equals("79") ) return(R.drawable.noticon79);
            if( LeftStr.equals("80") ) return(R.drawable.noticon80);
            if( LeftStr.equals("81") ) return(R.drawable.noticon81);
            if( LeftStr.equals("82") ) return(R.drawable.noticon82);
            if( LeftStr.equals("83") ) return(R.drawable.noticon83);
            if( LeftStr.equals("84") ) return(R.drawable.noticon84);
            if( LeftStr.equals("85") ) return(R.drawable.noticon85);
            if( LeftStr.equals("86") ) return(R.drawable.noticon86);
            if( LeftStr.equals("87") ) return(R.drawable.noticon87);
            if( LeftStr.equals("88") ) return(R.drawable.noticon88);
            if( LeftStr.equals("89") ) return(R.drawable.noticon89);
            if( LeftStr.equals("90") ) return(R.drawable.noticon90);
            if( LeftStr.equals("91") ) return(R.drawable.noticon91);
            if( LeftStr.equals("92") ) return(R.drawable.noticon92);
            if( LeftStr.equals("93") ) return(R.drawable.noticon93);
            if( LeftStr.equals("94") ) return(R.drawable.noticon94);
            if( LeftStr.equals("95") ) return(R.drawable.noticon95);
            if( LeftStr.equals("96") ) return(R.drawable.noticon96);
            if( LeftStr.equals("97") ) return(R.drawable.noticon97);
            if( LeftStr.equals("98") ) return(R.drawable.noticon98);
            if( LeftStr.equals("99") ) return(R.drawable.noticon99);
            // Fallback for a minute string outside "01" through "99".
            return( NOTICON_SPC );
        }

        // 残り 00:00
        return( R.drawable.noticon00 );
    }




    // 残り時間を作成
    private String makeNotifyString() {
        // 現在の時間
        Long now = System.currentTimeMillis();
        // いまの時刻 - 開始時刻を引き算すると処理によって掛かった時間が表示できる
        Long passed = now - StartSeed;
        // Worked example: SetSeed 180000 and 1500 ms passed gives 178500, then 179500 after the
        // next step, which is 2 minutes and 59500 ms, shown as "02:59".
        Long Remain =  SetSeed - passed ;
        // Adding one second makes the display round up: with 500 ms passed on a 3-minute timer it
        // still shows "03:00", and it shows "00:00" only in the final second.
        Remain +=1000 ;

        // Once the time has run out, or when the preferences held nothing, the display stays at
        // 00:00 instead of going negative.
        if (Remain < 0) Remain = 0L;

        // Whole minutes; the remainder in milliseconds goes on to the seconds.
        Long rm = Remain / 60000 ;
        Long rs = Remain - ( rm * 60000 ) ;
        // Integer division drops the leftover milliseconds, so seconds always fall in 0 to 59.
        rs /= 1000 ;                               //秒

        // Pads with two zeros so the string always has at least three characters: 3 becomes "003",
        // and rightstring then keeps "03". Minutes above 99 keep only their last two digits, so
        // 123 shows as "23".
        String rmn = "00" + Long.toString(rm);
        String rsn = "00" + Long.toString(rs);

        String disp = rightstring(rmn, 2);
        disp += ":";
        disp += rightstring(rsn, 2);
        return disp;
    }



    // 文字列の右の文字を取り出す
    public static String rightstring (String str, int len)
    {
        // A string at least len long gives its last len characters. A shorter string instead loses
        // its first character. An empty string makes substring throw, which is caught, so "" comes
        // back; null also comes back unchanged.
        try {
            // 指定長より短いときは先頭の1文字を除いて返す
            if ( str.length() >= len )
                return str.substring(str.length() - len);
            else
                str = str.substring(1);
        } catch (Exception ex) {
        }
        // Callers here always pass "00"-padded strings of three or more characters, so they only
        // ever reach the first branch.
        return str;
    }

    // 文字列の左の文字を取り出す
    public static String leftstring (String str, int len)
    {
        // A string shorter than len makes substring throw; the exception is caught and the whole
        // string comes back unchanged, so "5" with len 2 returns "5".
        try {
            str = str.substring(0, len);
        } catch (Exception ex) {
        }
        return str;
    }



    // サービスの終了
    @Override
    public void onDestroy() {
        // Stops the ticker so no update can post after the notifications below are cancelled.
        super.onDestroy();
        scrThread.shutdown();
        scrThread = null;
        // Removes the ongoing countdown notification along with any others this app posted.
        notificationManager.cancelAll();
    }





    /**
     * Synchronized with updateNotify so the executor thread cannot post an update while the
     * channel and first notification are being rebuilt here.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId)
    {
        // Fetched again from the application context, so the manager is present even if this runs
        // on a fresh instance.
        notificationManager = (NotificationManager)getApplicationContext().getSystemService(Service.NOTIFICATION_SERVICE);



        // クリック時に起動するアプリを指定するIntentを生成
        final Intent main = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity on top of its parent activities as declared
        // in the manifest, not as a lone activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack( main );
        // Request code 0 with FLAG_UPDATE_CURRENT means the same PendingIntent is reused and
        // updated each time; updateNotify builds an identical one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Before Android O there are no channels, so NotificationCompat ignores the "channel_id"
        // argument. The service is not made foreground here; the notification is only marked
        // ongoing.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this,
                    "channel_id");
            builder.setSmallIcon(R.drawable.noticon00)
                    .setContentTitle("title under 8")
                    .setContentText("content under 8")
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setOngoing(true);		// スワイプで通知を消せないようにしてる
            builder.setContentIntent(pendingIntent);
            // The placeholder text is replaced on the first tick whose string differs, through
            // updateNotify with the same id.
            notificationManager.notify(notifyID, builder.build());
        }else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is deleted and created again on every start command, so the silent,
            // no-light, no-vibration, low-importance settings below replace whatever an earlier
            // channel with this id had. Once a channel is created, the app cannot change most of
            // its settings. A channel that holds a foreground service's notification cannot be
            // deleted, so a service started again leaves the foreground first.
            stopForeground(STOP_FOREGROUND_REMOVE);
            notificationManager.deleteNotificationChannel(channelId);
            channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setSound(null, null);           //通知時の音声設定
            channel.enableLights(false);            //ランプの設定
            channel.setLightColor(Color.BLUE);      //ランプの色設定
            channel.enableVibration(false);         //振動の設定
            // The channel and foreground start happen only when the manager is present; otherwise
            // the service keeps running in the background without a notification.
            if( notificationManager != null ) {
                notificationManager.createNotificationChannel(channel);
                //Notificationの生成
                notification =
                        new Notification.Builder(getApplicationContext(), channelId)
                                .setContentTitle(title)
                                .setSmallIcon(R.drawable.noticon00)
                                .setContentText("service start")
                                .setContentIntent(pendingIntent)
                                .build();
                //実行中の通知として表示
                notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT ;
                //フォアグランドサービスとして開始
                //(すぐにバックグランドにもどっても殺されなくなる)
                startForeground(notifyID, notification);
            }
        }
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }








    // 通知バーの更新
    @SuppressLint("NewApi")
    private synchronized void updateNotify(String SCR_STRING) {
        // Only the icon depends on the time text; the PendingIntent below matches the one built in
        // onStartCommand.
        final int noticon = getNoticon( SCR_STRING );
        final Intent main = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack( main );
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // On older versions a plain notify with notifyID replaces the earlier notification; the
        // empty title leaves only the time text visible.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this,
                    "channel_id");
            builder.setSmallIcon(noticon)
                    .setContentTitle("")
                    .setContentText(SCR_STRING)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setOngoing(true);		// スワイプで通知を消せないようにしてる
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(notifyID, builder.build());
        }else
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Builds on the channel that onStartCommand created, so its silent, low-importance
            // settings apply to every update.
            if( notificationManager != null ) {
                //通知の生成
                notification =
                        new Notification.Builder(getApplicationContext(), channelId)
                                .setContentTitle("")
                                .setSmallIcon(noticon)
                                .setContentText(SCR_STRING)
                                .setContentIntent(pendingIntent)
                                .build();
                //実行中の通知として表示
                notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT ;
                // Calling startForeground again with the same id replaces the shown notification
                // and keeps the service in the foreground.
                startForeground(notifyID, notification);
            }
        }
    }
}
