/*
 * Posts and cancels status-bar notifications for chat events through one NotificationManager,
 * always with the same numeric id and a chat address as tag, so each tag shows at most one
 * notification, which the next event for it replaces. init must store a Context before the
 * instance is built, because the constructor only obtains the system service when that static
 * Context is set; otherwise every method posts and cancels nothing. Each send method builds an
 * Intent that opens MainActivity with extras naming the chat, asks CleverPreferences for the
 * chosen sound URI, and composes multi-line text from names found through CleverSiteManager.
 */
package com.WelreTia.Core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.Objects.ClientDialog;
import com.WelreTia.MainActivity;
import com.WelreTia.R;
import com.WelreTia.Utils.XMLParser;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.w3c.dom.Document;

public class NotificationServiceManager {

    /**
     * Runs its setup only when init has already stored a Context: it fetches the
     * NotificationManager and prepares a default builder whose tap reopens MainActivity with
     * FLAG_ACTIVITY_SINGLE_TOP. That builder is not posted here, and each send method replaces it.
     */
    private NotificationServiceManager() {
        super();
        if (mContext != null) {
            mNotifyManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(mContext
                            .getString(R.string.app_name))
                    .setContentText("Приложение запущено");
            Intent resultIntent = new Intent(mContext, MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent mContentIntent = PendingIntent.getActivity(
                    mContext, 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(mContentIntent);
            mBuilder.setAutoCancel(false);
        }
    }

    /**
     * Shared by every notify and cancel call; notifications differ only by their tag.
     */
    private static int NOTIFICATION_ID = 10001;
    private static NotificationServiceManager _instance = null;
    /**
     * Static and set independently of the instance, so an instance built before init keeps a null
     * manager until resetInstance builds a new one.
     */
    private static Context mContext = null;
    private NotificationCompat.Builder mBuilder = null;
    private NotificationManager mNotifyManager = null;

    public enum NotificationType {
        Out, In
    }

    public static NotificationServiceManager getInstance() {
        if (_instance == null) {
            _instance = new NotificationServiceManager();
        }

        return _instance;
    }

    /**
     * Builds a new instance unconditionally, picking up a Context passed to init after the first
     * getInstance; the old manager and builder are dropped.
     */
    public static NotificationServiceManager resetInstance() {
        _instance = new NotificationServiceManager();

        return _instance;
    }

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * The unbraced if governs the whole body, so packets whose sender, with the resource after the
     * slash dropped, equals the fixed system address fall through to the end silently. Outgoing
     * chats are keyed by the recipient; an incoming sender must already be in openDialogs. The
     * notification is tagged with the bare sender address and is skipped when the sender is null.
     */
    public void sendNotification(String operatorName,
                                 Packet packetIn, NotificationType type,
                                 boolean newDialog) {
        if (packetIn.getFrom() == null
                || !"system@livechat.example".equals(packetIn.getFrom().split("/")[0]))
            if (mNotifyManager != null) {
                Intent resultIntent = new Intent(mContext, MainActivity.class);
                RosterEntry userName = null;
                // The full recipient address, resource included, is used both for the user lookup
                // and for the ShowUserChat extra.
                if (type == NotificationType.Out) {
                    userName = CleverSiteManager.getInstance().getUser(
                            packetIn.getTo());
                    resultIntent.putExtra("ShowUserChat",
                            packetIn.getTo());
                } else {
                    if (packetIn.getFrom() == null)
                        return;
                    // For a sender without an open dialog, getUser is called with the bare
                    // address, its result is discarded, and no notification is shown.
                    if (!CleverSiteManager.getInstance().openDialogs
                            .containsKey(packetIn.getFrom()
                                    .split("/")[0])) {
                        CleverSiteManager.getInstance().getUser(
                                packetIn.getFrom().split("/")[0]);
                        return;
                    }
                    resultIntent.putExtra("ShowUserChat",
                            packetIn.getFrom().split("/")[0]);
                    resultIntent.putExtra("NewDialog", newDialog);
                }
                // A random action makes each Intent differ under Intent.filterEquals, so with
                // request code 0 and FLAG_UPDATE_CURRENT different chats do not share one
                // PendingIntent and overwrite each other's extras.
                resultIntent.setAction("" + Math.random());
                // Looked up on every notification, so a sound changed in settings applies to the
                // next one; a null URI gives a builder without a sound.
                Uri soundUri = CleverPreferences.getInstance()
                        .getSoundNotificationUri(mContext);
                PendingIntent mContentIntent = PendingIntent.getActivity(
                        mContext,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_UPDATE_CURRENT);
                if (soundUri != null) {
                    mBuilder = new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentIntent(mContentIntent)
                            .setSound(soundUri)
                            .setAutoCancel(true);
                } else {
                    mBuilder = new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentIntent(mContentIntent).setAutoCancel(true);
                }

                // Text: title, then recipient or sender, then message body
                String bigTextMessage = operatorName + "\n";
                // userName is only set for outgoing packets, so an incoming sender's name comes
                // from the open dialog's client name or, failing that, the bare address.
                if (type == NotificationType.Out) {
                    if (userName != null && userName.getName() != null) {
                        // Roster names are cut at the first colon, e.g. "Client:1" shows as
                        // "Client".
                        bigTextMessage += "К : " + userName.getName().split(":")[0]
                                + "\n";
                    } else {
                        bigTextMessage += "К : " + packetIn.getTo().split("/")[0]
                                + "\n";
                    }
                } else {
                    if (userName != null && userName.getName() != null) {
                        bigTextMessage += "От : " + userName.getName().split(":")[0]
                                + "\n";
                    } else {
                        if (CleverSiteManager.getInstance().openDialogs
                                .containsKey(packetIn.getFrom()
                                        .split("/")[0])) {
                            ClientDialog cd = CleverSiteManager.getInstance().openDialogs
                                    .get(packetIn.getFrom()
                                            .split("/")[0]);
                            // A null dialog entry adds no sender line at all.
                            if (cd != null) {
                                bigTextMessage += "От : "
                                        + cd.getClient_client_name() + "\n";
                            }
                        } else {
                            bigTextMessage += "От : "
                                    + packetIn.getFrom().split("/")[0]
                                    + "\n";
                        }
                    }
                }

                // The packet must be a Message; any other Packet type throws ClassCastException at
                // this cast.
                bigTextMessage += "Содержание : " + ((Message) packetIn).getBody();

                // Expanded text style (not attached to the builder)
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(bigTextMessage);

                mBuilder.setContentTitle(operatorName);
                mBuilder.setContentText(bigTextMessage);

                // Outgoing packets with a null sender get this far but are never posted.
                if (packetIn.getFrom() != null) {
                    mNotifyManager.notify(
                            packetIn.getFrom().split("/")[0],
                            NOTIFICATION_ID, mBuilder.getNotification());
                }
            }
    }

    /**
     * Announces a newly started dialog: the packet's XML is parsed into a ClientDialog for the
     * client name, and the notification is tagged with userName, so clear(userName) removes it.
     * Only the In type adds the ShowUserChat and NewDialog extras and a random action; for Out the
     * Intent just opens MainActivity and the text has no sender line.
     */
    public void sendNotificationInit(String operatorName,
                                     Packet packetIn, NotificationType type,
                                     String userName) {
        if (mNotifyManager != null) {
            Intent resultIntent = new Intent(mContext, MainActivity.class);

            Document initXml = XMLParser.convertStringIntoXML(packetIn.toXML()
                    .toString());

            // cd is never null after this, so the fallback to the bare sender address runs only
            // when the parsed client name is null.
            ClientDialog cd = new ClientDialog();
            cd.fillBySingleData(initXml);

            if (type == NotificationType.In) {
                resultIntent.putExtra("ShowUserChat", userName);
                resultIntent.putExtra("NewDialog", true);
                resultIntent.setAction("" + Math.random());
            }

            Uri soundUri = CleverPreferences.getInstance()
                    .getSoundNotificationUri(mContext);
            // Unlike sendNotification there is no FLAG_ONE_SHOT, so this PendingIntent can be sent
            // more than once.
            PendingIntent mContentIntent = PendingIntent.getActivity(
                    mContext,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            if (soundUri != null) {
                mBuilder = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(mContentIntent)
                        .setSound(soundUri)
                        .setAutoCancel(true);
            } else {
                mBuilder = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(mContentIntent).setAutoCancel(true);
            }

            // Text: title, then sender, then message body
            String bigTextMessage = operatorName + "\n";
            if (type == NotificationType.In) {
                if (cd != null && cd.getClient_client_name() != null) {
                    bigTextMessage += "От : " + cd.getClient_client_name().split(":")[0]
                            + "\n";
                } else {
                    bigTextMessage += "От : "
                            + packetIn.getFrom().split("/")[0]
                            + "\n";
                }
            }

            bigTextMessage += "Содержание : "
                    + ((Message) packetIn).getBody();

            // Expanded text style (not attached to the builder)
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(bigTextMessage);

            mBuilder.setContentTitle(operatorName);
            mBuilder.setContentText(bigTextMessage);

            mNotifyManager.notify(userName, NOTIFICATION_ID,
                    mBuilder.getNotification());
        }
    }

    /**
     * Announces a dialog handed over by another operator: the bare sender address is replaced with
     * the display name of a roster operator whose address matches case-insensitively, the last
     * named match winning. The tag is "re-" plus the bare sender address, so it stays separate
     * from a message notification tagged with that address. No message body is added.
     */
    public void sendNotificationRedirect(String operatorName,
                                         Packet packetIn, NotificationType type,
                                         String userName) {
        if (mNotifyManager != null) {
            Intent resultIntent = new Intent(mContext, MainActivity.class);

            // Requires a non-null sender; a null from throws here.
            String operator = packetIn.getFrom().split("/")[0];
            for (RosterEntry ob : CleverSiteManager.getInstance().operators) {
                if (ob.getUser().equalsIgnoreCase(operator)) {
                    if (ob.getName() != null) {
                        operator = ob.getName();
                    }
                }
            }

            if (type == NotificationType.In) {
                resultIntent.putExtra("ShowUserChat", packetIn.getFrom()
                        .split("/")[0]);
                resultIntent.putExtra("RedirectDialog", true);
                resultIntent.setAction("" + Math.random());
            }

            Uri soundUri = CleverPreferences.getInstance()
                    .getSoundNotificationUri(mContext);
            PendingIntent mContentIntent = PendingIntent.getActivity(
                    mContext,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            if (soundUri != null) {
                mBuilder = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(mContentIntent)
                        .setSound(soundUri)
                        .setAutoCancel(true);
            } else {
                mBuilder = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(mContentIntent).setAutoCancel(true);
            }

            // Text: title, then the redirecting operator
            String bigTextMessage = operatorName + "\n";
            if (type == NotificationType.In) {
                bigTextMessage += "от оператора : " + operator
                        + "\n";
            }

            // Expanded text style (not attached to the builder)
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(bigTextMessage);

            mBuilder.setContentTitle(operatorName);
            mBuilder.setContentText(bigTextMessage);

            mNotifyManager.notify("re-" + packetIn.getFrom().split("/")[0],
                    NOTIFICATION_ID, mBuilder.getNotification());
        }
    }

    /**
     * Cancels only the notification posted with this tag, e.g. a bare address for a message or new
     * dialog, or "re-" plus the address for a redirect.
     */
    public void clear(String tag) {
        if (mNotifyManager != null) {
            mNotifyManager.cancel(tag, NOTIFICATION_ID);
        }
    }

    /**
     * cancelAll also removes every tagged notification of the app, so the untagged cancel before
     * it only matters for a notification posted without a tag.
     */
    public void clear() {
        if (mNotifyManager != null) {
            mNotifyManager.cancel(NOTIFICATION_ID);
            mNotifyManager.cancelAll();
        }
    }

    /**
     * Does exactly what clear() does.
     */
    public void destroy() {
        if (mNotifyManager != null) {
            mNotifyManager.cancel(NOTIFICATION_ID);
            mNotifyManager.cancelAll();
        }
    }
}
