/*
 * Application subclass that prepares shared state when the process starts and turns notification
 * events into system notifications. onCreate stores the instance for getApp, initialises the BLE
 * helper, opens preferences and resolves the database directory. If checkDataBase cannot open the
 * database file, copyDataBase writes the bundled raw resource there before the database and
 * storage singletons are initialised. A listener registered on the event bus for ON_NOTIFICATION
 * passes each event's argument string to createNotification, which shows it in a custom layout
 * that opens the main activity when tapped.
 */
package cn.aldevia;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cn.aldevia.eventbus.Event;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.EventListener;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.hardware.ble.BDEBLEHelper;
import cn.aldevia.tools.database.DatabaseHelper;
import cn.aldevia.tools.database.DatabaseTools;
import cn.aldevia.tools.database.SimpleStorage;
import cn.aldevia.xwebkit.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class WebKitApp extends Application{
    /**
     * Set in onCreate, so getApp returns null before the application has been created.
     */
    private static WebKitApp application;
    public static SharedPreferences sharedPreferences;
    /**
     * Parent directory of the file the system assigns to DatabaseHelper.DB_NAME. Both database
     * methods append the name again, so this must be set before either of them runs.
     */
    private static String DATABASE_PATH;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        BDEBLEHelper.getInstance().init(this);
        sharedPreferences = getSharedPreferences("WebKitApp",MODE_PRIVATE);
        DATABASE_PATH = getDatabasePath(DatabaseHelper.DB_NAME).getParent();

        // The check and copy come first, so the file is already in place when DatabaseTools and
        // SimpleStorage are initialised.
        if (!checkDataBase()) {
            copyDataBase();
        }

        DatabaseTools.getInstance().init(this);
        SimpleStorage.getInstance().init(this);

        EventBusUtils.getInstance().addEventListener(StringEvent.ON_NOTIFICATION, eventListener);
    }


    private EventListener eventListener = new EventListener() {
        @Override
        public void performed(Event event) {
            String eventType = event.getType();

            // Only ON_NOTIFICATION is handled and other event types are ignored. The cast assumes
            // every ON_NOTIFICATION event is a StringEvent.
            switch (eventType){
                case StringEvent.ON_NOTIFICATION:
                    String order = ((StringEvent) event).getArgs();
                    createNotification("",order);
                    break;
                default:
                    break;
            }
        }
    };

    private void createNotification(String title, String text) {
        // Ids are drawn from 0 to 99, so a new notification that draws an id still on screen
        // replaces that notification instead of adding another.
        int notificationId = new Random().nextInt(100);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);
        remoteViews.setTextViewText(R.id.notification_title, getString(R.string.app_name_nutrition));
        remoteViews.setTextViewText(R.id.notification_mac, text);

        Intent mIntent = null;
        try {
            // The activity is looked up by its class name at runtime rather than by a class
            // reference.
            mIntent = new Intent(WebKitApp.this, Class.forName("cn.aldevia.ui.MainActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which is refreshed each time one is built.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContent(remoteViews)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示
                .setTicker("通知") //设置在status bar上显示的提示文字
                .setPriority(Notification.PRIORITY_DEFAULT)// 设置该通知优先级
                .setDefaults(Notification.DEFAULT_SOUND)
                .setOngoing(false)// ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                .setSmallIcon(R.mipmap.ic_launcher_app);// 设置通知小ICON
        Notification notification = builder.build();
        // The test is strictly greater than JELLY_BEAN (API 16), so API 16 itself takes the
        // contentView branch. On API 17 and above the layout goes into the expanded view.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN){
            notification.bigContentView = remoteViews;// 需要注意bigContentView属性只有在 Android 4.1+系统才有。
        }else {
            notification.contentView = remoteViews;
        }
        // Plain assignment replaces whatever flags the builder set rather than adding to them.
        notification.flags = Notification.FLAG_AUTO_CANCEL;// 点击后自动清除该通知
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    public static WebKitApp getApp(){
        return application;
    }

    /**
     * The database counts as present only if SQLite can open the file read-only. A missing or
     * unreadable file raises SQLiteException, leaves checkDB null and gives false. The handle is
     * closed straight away because only the outcome matters.
     */
    public boolean checkDataBase() {
        SQLiteDatabase checkDB = null;

        try {
            String myPath = DATABASE_PATH + File.separator + DatabaseHelper.DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }

        catch (SQLiteException e) {
            //database does't exist yet.
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    public void copyDataBase(){
        String path=DATABASE_PATH + File.separator + DatabaseHelper.DB_NAME;
        File file = new File(DATABASE_PATH);
        // mkdir creates only the last directory level, so the parent of the database directory
        // must already exist.
        if(!file.exists()){
            file.mkdir();
        }
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            file = new File(path);
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            //获取项目中Raw文件夹中的数据库文件
            is = WebKitApp.this.getResources().openRawResource(R.raw.data_base);
            //根据长度，创建一个byte数组，来存放这些内容
            byte[] buffer = new byte[is.available()];
            int count = 0;
            // 循环读取
            while ((count = is.read(buffer)) > 0) {
                // Only the count bytes actually read are written. With the buffer sized by
                // available(), one read may take the whole resource, and the loop ends when read
                // returns -1.
                fos.write(buffer, 0, count);
                fos.flush();
            }
        } catch (IOException e) {
        }

        try {
            is.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
