package com.raldebex.city;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.raldebex.city.service.UpdateRss;

/**
 * Gestionnaire des notifications pour les RSS
 * 
 */
public class AlarmRssNotification extends BroadcastReceiver {

    /**
     * Manager pour les notifications
     */
    private static NotificationManager mNotificationManager;

    /**
     * Contexte d'utilisation
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is kept in a field so the task's onPostExecute can build the notification.
        this.context = context;
        // Recupere le manager des notifications
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Lance la tache de fond de récupération de la derniere version des RSS
        new GetDataTaskRss().execute();
    }

    /**
     * Classe pour executer la recuperation de la derniere version des RSS dans une tache de fond
     * 
     */
    private class GetDataTaskRss extends AsyncTask<Void, Void, Boolean> {

        /**
         * Date d'affichage du premier RSS enregistré avant la recuperation de la derniere version des RSS
         */
        private String lastRss;

        /**
         * Date d'affichage du premier RSS enregistré aprés la recuperation de la derniere version des RSS
         */
        private String newRss;

        /**
         * Takes a snapshot of the first item's display date before synchronizing, so it can be
         * compared afterwards.
         */
        @Override
        protected void onPreExecute() {
            if (UpdateRss.getRssList() != null && UpdateRss.getRssList().get(0) != null) {
                lastRss = UpdateRss.getRssList().get(0).getDisplayDate();
            } else {
                lastRss = "";
            }
        }

        /**
         * Runs at minimum thread priority. Any exception is printed and reported as false, but
         * onPostExecute compares the dates anyway.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Recupere la derniere version des RSS
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                UpdateRss.synchronization(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // An empty date on either side, for example when no list existed before the sync,
            // suppresses the notification.
            if (UpdateRss.getRssList() != null && UpdateRss.getRssList().get(0) != null) {
                newRss = UpdateRss.getRssList().get(0).getDisplayDate();
            } else {
                newRss = "";
            }
            // Si les dates du premier RSS sont differentes, on affiche une notification
            if (!lastRss.equals("") && !newRss.equals("") && !lastRss.equals(newRss)) {
                // Ajout de la notification pour le nouveau RSS
                CharSequence contentTitle = UpdateRss.getRssList().get(0).getTitle();
                CharSequence contentText = UpdateRss.getRssList().get(0).getDescription();

                int icon = R.drawable.icon_club;
                CharSequence tickerText = "City";
                long when = System.currentTimeMillis();

                Notification notification = new Notification(icon, tickerText, when);

                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateRss.getRssList()
                        .get(0).getLink()));

                // The notification opens the first item's link in an ACTION_VIEW activity.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, viewIntent, 0);

                notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
                notification.defaults = Notification.DEFAULT_ALL;
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                // A fixed id, so each new notification replaces the previous one instead of
                // stacking.
                final int RSS_NOTIFICATION_ID = 192837465;

                mNotificationManager.notify(RSS_NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Lancer le service des notifications
     * 
     * @param context
     *            Contexte d'utilisation
     */
    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmRssNotification.class);
        // Uses the same intent and request code 0 as cancelAlarm, so that cancel matches this
        // alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // Premier lancement au bout de 5 min, puis toutes les 30 min
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * 5), (1000 * 60 * 30), pi);
    }

    /**
     * Arrêter le service des notifications
     * 
     * @param context
     *            Contexte d'utilisation
     */
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmRssNotification.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
