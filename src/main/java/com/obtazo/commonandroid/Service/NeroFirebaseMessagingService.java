/*
 * Turns an incoming push message into a system notification. onMessageReceived parses a JSON
 * string carried in the data map under "message", prefers the text block for the device language,
 * falls back to the top-level fields, and hands the result to sendNotification. sendNotification
 * builds the tap action through getIntent, optionally downloads a large icon with getImage and
 * readStream, and posts the notification under a cycling id held in index. The icon and
 * default-title resources come from the three IFireBaseAppInfoBehavior methods at the end, which
 * return 0 in this class.
 */
package com.obtazo.commonandroid.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.activity.MessageActivity;
import com.obtazo.uicommon.activity.WebActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NeroFirebaseMessagingService extends FirebaseMessagingService  implements IFireBaseAppInfoBehavior {
    private static final String TAG = "NeroFirebaseMsgService";

    // Message parameter keys
    public static final String Key_FCM_Message = "message";
    /**
     * The translation block is an object keyed by upper-cased language code, and each entry holds
     * Message, Title and Url; Url there fills intentData, while the top-level equivalent is read
     * from IntentData.
     */
    public static final String Key_Translation = "Languages";
    public static final String Key_Message = "Message";
    public static final String Key_Title = "Title";
    public static final String Key_Url = "Url";
    public static final String Key_LargeIcon = "LargeIcon";
    public static final String Key_IntentType = "IntentType";
    public static final String Key_IntentParameter = "IntentData";

    // intent type
    private static final String IntentType_OpenBrowse = "1"; // open IntentData as an url
    private static final String IntentType_OpenPlayStore = "2"; // open PlayStore and show app page identified by IntentData
    private static final String IntentType_OpenOtherApp = "3"; // launch onther appa identified by IntentData
    private static final String IntentType_OpenWebView = "4"; // open a WebView and show the content identified by IntentData (as an url)

    /**
     * Notification id counter shared by every instance of the service, which the system may destroy
     * and create again between messages. sendNotification advances it before each post, so ids run
     * 1 to 9999 and then wrap to 0, and a new notification only replaces an older one after 10000
     * posts.
     */
    private static int index = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = "";
        String title = "";
        String imageUrl = "";
        String intentType = "";
        String intentData = "";

        // The device language code, for example "de", is upper-cased below to pick the "DE" entry
        // of the translation block.
        String defaultLanguage = getResources().getConfiguration().locale.getLanguage();

        // Missing data under "message", an empty string or malformed JSON all yield null, and the
        // message is dropped without a notification.
        JSONObject jsonObject = _get_fcm_content_as_json(remoteMessage);
        if (jsonObject == null) return;

        if(jsonObject.has(Key_Translation)) {
            try {
                JSONObject translations = jsonObject.getJSONObject(Key_Translation);
                // A missing language entry or field throws and is swallowed, keeping whatever was
                // set before the throw; the top-level fields below then fill only the values that
                // are still empty.
                JSONObject o = translations.getJSONObject(defaultLanguage.toUpperCase());
                if(o != null) {
                    message = o.get(Key_Message).toString();
                    title = o.get(Key_Title).toString();
                    intentData = o.get(Key_Url).toString();
                }
            } catch (Exception e) {
            }
        }

        try {
            if(jsonObject.has(Key_IntentType)) intentType = jsonObject.getString(Key_IntentType);
            // An absent Message leaves the text empty; Title, IntentData and LargeIcon are still read.
            if((message == null || message.equals("")) && jsonObject.has(Key_Message)) message = jsonObject.getString(Key_Message);
            if(title.equals("") && jsonObject.has(Key_Title)) title = jsonObject.getString(Key_Title);
            if(intentData.equals("") && jsonObject.has(Key_IntentParameter)) intentData = jsonObject.getString(Key_IntentParameter);
            if(jsonObject.has(Key_LargeIcon)) imageUrl = jsonObject.getString(Key_LargeIcon);
        } catch (Exception e) {
        }

        sendNotification(intentType, intentData, title, message, imageUrl);
    }

    /**
     * Reads the JSON text from the data map under Key_FCM_Message; a parse error is swallowed and
     * returns null, just like a missing or empty value.
     */
    private JSONObject _get_fcm_content_as_json(RemoteMessage msg) {
        JSONObject jsonObject = null;
        String message = msg.getData().get(Key_FCM_Message);
        if (message != null && message.length() != 0) {
            try {
                jsonObject = new JSONObject(message);
            } catch (Exception ex) {
            }
        }
        return jsonObject;
    }

    private Intent getIntent(String intentType, String intentData, String title, String msg) {
        Intent intent = null;
        if (IntentType_OpenBrowse.equalsIgnoreCase(intentType)) {
            String url = intentData;
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            return intent;
        } else if (IntentType_OpenPlayStore.equalsIgnoreCase(intentType)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intentData));
            return intent;
        } else if (IntentType_OpenOtherApp.equalsIgnoreCase(intentType)) {
            PackageManager manager = getPackageManager();
            try {
                // This returns null when no launchable package has this name, which
                // sendNotification turns into a Play Store fallback.
                intent = manager.getLaunchIntentForPackage(intentData);
            } catch (Exception ex) {
                // something may be wrong while generating Intent for intentData.
                // silently ignore this. but the app subscribed this notification message might be complaining about this..
            }
            return intent;
        } else if (IntentType_OpenWebView.equalsIgnoreCase(intentType)) {
            String url = intentData;
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            intent = new Intent(this, WebActivity.class);
            intent.putExtra("KEY_NOTIFICATION_URL", url);
            return intent;
        } else { // open the message display page
            intent = new Intent(this, MessageActivity.class);
            intent.putExtra("KEY_NOTIFICATION_TITLE", title);
            intent.putExtra("KEY_NOTIFICATION_MESSAGE", msg);
            return intent;
        }
    }

    private void sendNotification(String intentType, String intentData, String title, String msg, String largeIconUrl) {
        Intent intent = getIntent(intentType, intentData, title, msg);
        if (intent == null && IntentType_OpenOtherApp.equals(intentType)) {
            // someone might have forget to notify the package name of other app. Then open the store instead.
            intent = getIntent(IntentType_OpenPlayStore, intentData, title, msg);
        }

        if (intent == null) return;

        // The notification's id is the request code too, so each notification keeps its own
        // PendingIntent and extras. FLAG_ONE_SHOT means it can be sent once; setAutoCancel below
        // also dismisses the notification on tap. Android 12 and later require FLAG_IMMUTABLE or
        // FLAG_MUTABLE.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        index = (index + 1) % 10000;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, index /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap bitmap_largeIcon = null;
        // The download runs synchronously. A non-200 response, undecodable bytes or any exception
        // leaves the bitmap null, so the resource icon below is used.
        if(largeIconUrl != null && largeIconUrl.length() > 0) {
            try {
                byte[] bData = getImage(largeIconUrl);
                if(bData != null) bitmap_largeIcon = BitmapFactory.decodeByteArray(bData, 0, bData.length);
            }catch (Exception ex) {
                bitmap_largeIcon = null;
            }
        }

        if(bitmap_largeIcon == null) {
            // fall back to the app's large icon resource
            bitmap_largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), getLargeIconRes());
        }

        // An empty title, for example when neither a translation nor a top-level Title was given,
        // falls back to the app's title string resource.
        if(title == null || title.length() <= 0) title = getString(getTitleRes());

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder and the channel created below share this id, so on Oreo and later the
        // notification is posted to that channel.
        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getSmallIconRes())
                        .setLargeIcon(bitmap_largeIcon)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager == null) return;

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel Nero message readable",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // This runs before every notify. Creating a channel whose id already exists does not
            // reset the user's settings for it.
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(index, notificationBuilder.build()/* ID of notification */);
    }

    // image loader
    public static byte[] getImage(String strUrl) throws Exception {
        // The body is returned only for HTTP 200, otherwise null; only a 6000 ms read timeout is
        // set on the connection, which is closed whatever the outcome.
        URL url = new URL(strUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setReadTimeout(6000);
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inStream = conn.getInputStream();
                byte[] bData = readStream(inStream);
                inStream.close();
                return bData;
            }else{
                return null;
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both the buffer and
     * the input stream, so the caller gets the whole body as one array.
     */
    public static byte[] readStream(InputStream inStream) throws Exception{
        ByteArrayOutputStream bops = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        while((len = inStream.read(data)) != -1){
            bops.write(data, 0, len);
        }
        byte[]  bData = bops.toByteArray();
        bops.close();
        inStream.close();

        return bData;
    }

    @Override
    public int getLargeIconRes() { return 0; }

    @Override
    public int getSmallIconRes() { return 0; }

    @Override
    public int getTitleRes() { return 0; }
}
