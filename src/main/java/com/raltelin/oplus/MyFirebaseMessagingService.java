/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications.
 * onMessageReceived handles the two payload parts independently. A non-empty data map goes to
 * showDataNotification, which picks a back stack of activities from the "Activity" key. A
 * notification part produces a notification of its body that opens MainActivity, so a message
 * carrying both parts posts two notifications. Both paths post on the "my_channel_2" channel,
 * create that channel on Android O and later before notifying, and use the current time cast to
 * int as the notification ID, so each push gets its own entry instead of replacing the previous one.
 */
package com.raltelin.oplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // The new token is only logged; nothing here stores or forwards it.
        Log.d("isamix", "Sami Refreshed token received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("isamix", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d("isamix", "Message data payload: " + remoteMessage.getData());
            showDataNotification(remoteMessage.getData());
        }


        if (remoteMessage.getNotification() != null) {
            // Casting milliseconds to int keeps only the low 32 bits, but the value still changes
            // every millisecond, so each notification gets a distinct ID.
            int NOTIFY_ME_ID = (int) System.currentTimeMillis();
            Intent intent = new Intent(this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //by using this line if your activity already opened than no need to create activity again
            // With FLAG_ONE_SHOT this PendingIntent can be sent only once; NOTIFY_ME_ID as the
            // request code keeps each notification's tap its own.
            PendingIntent pIntent = PendingIntent.getActivity(this, NOTIFY_ME_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_2")
                    .setSmallIcon(R.drawable.app_logo_7)
                    .setContentTitle("OPlus")
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setWhen(System.currentTimeMillis());

            NotificationCompat.BigTextStyle bigText= new NotificationCompat.BigTextStyle();
            bigText.bigText(remoteMessage.getNotification().getBody());
            notificationBuilder.setStyle(bigText);

            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationBuilder.setContentIntent(pIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from API 26. Creating a channel whose ID already exists does
            // nothing, so repeating this on every message is fine, and it must run before notify
            // so the builder's channel ID resolves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId  =  "my_channel_2";
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(NOTIFY_ME_ID /* ID of notification */, notificationBuilder.build());

        }



    }

    /**
     * Builds the tap action as a stack of intents chosen by the "Activity" value. "update_android"
     * opens the store page over MainActivity; "R" and "S" open DonationListViewActivity, then
     * RequestDetailsActivity; "C" opens CampaignActivity, then CampaignDetailsActivity; any other
     * value, or none, opens MainActivity alone. Other keys missing from the map read as null and
     * are passed on as null extras.
     */
    private void showDataNotification(Map<String, String> data){

        String notificationText = data.get("message");
        String activityIdentifier = data.containsKey("Activity") ? data.get("Activity") : "";
        String requestId = data.get("id");
        String province = data.get("province");
        String region = data.get("region");
        String bloodType = data.get("bloodType");
        String fileNumber = data.get("file_number");
        String hospital = data.get("hospital");
        String name = data.get("name");
        String status = data.get("status");
        String donator = data.get("donator");

        // Size 3 fits the home, list and details stacks; branches needing fewer entries replace
        // the array so no null slot reaches getActivities.
        Intent[] myIntents = new Intent[3];
        Intent homeIntent = new Intent(getApplicationContext(), MainActivity.class);
        myIntents[0] = homeIntent;
        // Two entries, MainActivity underneath and an ACTION_VIEW of the store URI on top, so
        // backing out of the store lands in the app.
        if(activityIdentifier.equals("update_android")){
            myIntents = new Intent[2];
            myIntents[0] = homeIntent;
            try {
                myIntents[1] = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.raltelin.oplus"));
                if (myIntents[1].resolveActivity(getPackageManager()) == null)
                    throw new ActivityNotFoundException();
            } catch (ActivityNotFoundException anfe) {
                myIntents[1] = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.raltelin.oplus"));
            }

        }else if (activityIdentifier.equals("R") || activityIdentifier.equals("S")) {
            // R and S put the same extras on both intents; only the list's "path" and
            // "destination" extras differ ("requests" versus "Search").
            Intent requestedRequestListIntent = new Intent(getApplicationContext(), DonationListViewActivity.class);
            requestedRequestListIntent.putExtra("province", province);
            requestedRequestListIntent.putExtra("region", region);
            Intent requestDetailsIntent = new Intent(getApplicationContext(), RequestDetailsActivity.class);
            requestDetailsIntent.putExtra("id", requestId);
            requestDetailsIntent.putExtra("province", province);
            requestDetailsIntent.putExtra("region", region);
            requestDetailsIntent.putExtra("bloodType", bloodType);
            requestDetailsIntent.putExtra("name", name);
            requestDetailsIntent.putExtra("hospital", hospital);
            requestDetailsIntent.putExtra("file_number", fileNumber);
            requestDetailsIntent.putExtra("status", status);
            requestDetailsIntent.putExtra("donator", donator);
            if (activityIdentifier.equals("S")){
                requestedRequestListIntent.putExtra("path", "https://donor-server.example/oplus/myRequests.php");
                requestedRequestListIntent.putExtra("destination", "requests");
                myIntents[1] = requestedRequestListIntent;
                myIntents[2] = requestDetailsIntent;
            }else if(activityIdentifier.equals("R")){
                requestedRequestListIntent.putExtra("path", "https://donor-server.example/oplus/search.php");
                requestedRequestListIntent.putExtra("destination", "Search");
                myIntents[1] = requestDetailsIntent;
            }
            // For both R and S the resulting stack is MainActivity, then the list, then the
            // request details on top.
            myIntents[1] = requestedRequestListIntent;
            myIntents[2] = requestDetailsIntent;

        }else if(activityIdentifier.equals("C")){
            Intent campaignDetailsIntent = new Intent(getApplicationContext(), CampaignDetailsActivity.class);
            // The message's "id" serves as the campaign ID and its "message" text as the campaign
            // title.
            campaignDetailsIntent.putExtra("campaignId", requestId);
            campaignDetailsIntent.putExtra("campaignTitle", notificationText);

            Intent mainCampaignIntent = new Intent(getApplicationContext(), CampaignActivity.class);
            mainCampaignIntent.putExtra("province", province);
            mainCampaignIntent.putExtra("region", region);

            myIntents[1] = mainCampaignIntent;
            myIntents[2] = campaignDetailsIntent;

        }else{
            // Unknown identifiers fall back to a one-entry stack that opens MainActivity.
            myIntents = new Intent[]{homeIntent};
        }


        int NOTIFY_ME_ID = (int) System.currentTimeMillis();

        // getActivities starts the whole array as a back stack with the last entry in front. For
        // example, for "C" the user sees CampaignDetailsActivity, and Back goes to
        // CampaignActivity, then MainActivity. Using NOTIFY_ME_ID as the request code keeps each
        // notification's PendingIntent separate, so a later push cannot replace the extras of an
        // earlier one.
        PendingIntent pIntent = PendingIntent.getActivities(getApplicationContext(), NOTIFY_ME_ID, myIntents, PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_2")
                .setSmallIcon(R.drawable.app_logo_7)
                .setContentTitle("OPlus")
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setWhen(System.currentTimeMillis());

        NotificationCompat.BigTextStyle bigText= new NotificationCompat.BigTextStyle();
        // The full message is also set as big text so a long message expands instead of being cut
        // to one line.
        bigText.bigText(notificationText);
        notificationBuilder.setStyle(bigText);

        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationBuilder.setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Same channel setup as in onMessageReceived; it has to happen before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  =  "my_channel_2";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(NOTIFY_ME_ID /* ID of notification */, notificationBuilder.build());

    }
}
