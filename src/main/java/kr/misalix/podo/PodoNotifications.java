/*
 * Keeps one signed-in session in private shared preferences (its token, a notification cursor and
 * a random push binding) and turns server activity into system notifications in two ways: push
 * messages handed to receivePush, and a periodic job that polls the server. activeSession must run
 * first, to store the token and schedule the job; clearSession removes both and every shown
 * notification. While foreground is set, pushes are dropped and polling is skipped or its results
 * discarded. The static methods lock on the class, and the job takes the same lock for its final
 * cursor write, so session changes and poll results never interleave.
 */
package kr.misalix.podo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PodoNotifications extends JobService {
    /**
     * Read without a lock from the job and push paths, so volatile makes a change visible to them
     * at once.
     */
    static volatile boolean foreground;
    private static final String CHANNEL = "podo_activity";
    /**
     * A fixed id lets getPendingJob and cancel find the same job, so activeSession never schedules
     * a second copy.
     */
    private static final int JOB_ID = 1661;
    /**
     * Set by onStopJob so the worker thread neither posts results nor calls jobFinished after the
     * system has stopped the job.
     */
    private volatile boolean stopped;
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("podo-notifications", MODE_PRIVATE);
    }

    // Push support is optional; the receiver is looked up by reflection.
    static void configurePush(Context context) {
        try {
            Class.forName("kr.misalix.podo.FirebaseReceiver")
                .getMethod("initialize", Context.class).invoke(null, context);
        } catch (ReflectiveOperationException ignored) {}
    }

    static synchronized void setPushToken(Context context, String token) {
        preferences(context).edit().putString("fcm-token", token).apply();
    }

    /**
     * Returns the push token and binding only to a caller holding the current session token; an
     * empty or stale token, or a missing push value, gives null. token must be non-null.
     */
    static synchronized String[] pushCredentials(Context context, String token) {
        SharedPreferences preferences = preferences(context);
        if (token.isEmpty() || !token.equals(preferences.getString("token", ""))) return null;
        String push = preferences.getString("fcm-token", "");
        String binding = preferences.getString("fcm-binding", "");
        return push.isEmpty() || binding.isEmpty() ? null : new String[] { push, binding };
    }

    /**
     * The binding must equal the current session's binding, which activeSession regenerates for
     * each new token, so pushes meant for an earlier session are dropped.
     */
    static synchronized void receivePush(Context context, String binding, String id, String message) {
        SharedPreferences preferences = preferences(context);
        if (foreground || binding == null || binding.isEmpty() ||
            !binding.equals(preferences.getString("fcm-binding", "")) ||
            preferences.getString("token", "").isEmpty()) return;
        // id becomes part of the notification tag and moves the cursor; message is capped at 120
        // characters.
        if (id == null || !id.matches("[0-9]{1,19}") || message == null ||
            message.length() > 120) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !allowed(context)) return;
        showNotification(context, manager, id, message);
        // The cursor follows a shown push as it follows a poll, so the next poll doesn't show it
        // again. Nineteen digits always parse unsigned; one above Long.MAX_VALUE reads as
        // negative and leaves the cursor.
        preferences.edit().putLong("cursor",
            Math.max(preferences.getLong("cursor", 0), Long.parseUnsignedLong(id))).apply();
    }

    private static void showNotification(Context context, NotificationManager manager,
        String id, String message) {
        // Runs before every post; Android keeps a user's importance setting when an existing
        // channel is created again.
        createChannel(context);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens MainActivity.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
            new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("칭찬포도")
            .setContentText(message)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(intent)
            .setOnlyAlertOnce(true).setAutoCancel(true).build();
        // The tag carries the server id, so a push and a poll for id 42 both post "podo:42" and
        // replace each other instead of showing twice.
        manager.notify("podo:" + id, 1, notification);
    }

    /**
     * With the same token the cursor only moves forward: stored 50 and given 40 stays 50 and
     * nothing is written. A new token starts from 0, so the given cursor is stored along with a
     * fresh binding.
     */
    static synchronized void activeSession(Context context, String token, long cursor) {
        SharedPreferences preferences = preferences(context);
        boolean sameSession = token.equals(preferences.getString("token", ""));
        long current = sameSession ? preferences.getLong("cursor", 0) : 0;
        SharedPreferences.Editor editor = preferences.edit().putString("token", token)
            .putLong("cursor", Math.max(current, cursor));
        if (!sameSession) editor.putString("fcm-binding", UUID.randomUUID().toString());
        if (!sameSession || cursor > current) editor.apply();

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // A pending job is left alone so that repeated calls don't restart its period.
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID,
            new ComponentName(context, PodoNotifications.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(15 * 60 * 1000)
            .build());
    }

    /**
     * Acts only for the stored token, so logging out of an old session can't wipe a newer one; the
     * device push token is kept.
     */
    static synchronized void clearSession(Context context, String token) {
        SharedPreferences preferences = preferences(context);
        if (!token.equals(preferences.getString("token", ""))) return;
        preferences.edit().remove("token").remove("cursor").remove("fcm-binding").apply();

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancelAll();
    }

    static boolean allowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        // A missing channel has not been created yet and will get default importance, so it counts
        // as allowed.
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Checks in order of cause: system permission, then session, then the scheduled job.
     */
    static String checkStatus(Context context) {
        if (!allowed(context)) return "휴대폰 설정에서 칭찬포도 알림이 꺼져 있어요.";
        if (preferences(context).getString("token", "").isEmpty()) {
            return "백그라운드 알림에 사용할 로그인 정보가 없어요. 다시 로그인해 주세요.";
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        return scheduler != null && scheduler.getPendingJob(JOB_ID) != null
            ? "알림이 허용되어 있고 백그라운드 확인이 등록되어 있어요. 앱을 닫으면 안드로이드가 다음 확인 시점을 정해요."
            : "안드로이드에 백그라운드 알림 확인 작업이 등록되지 않았어요.";
    }

    static boolean testNotification(Context context) {
        if (!allowed(context)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        showNotification(context, manager, "test", "휴대폰 알림이 정상적으로 표시돼요.");
        return true;
    }

    static void createChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "칭찬포도 활동", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        // Returning false ends the job at once with no retry.
        if (foreground) return false;
        // onStartJob runs on the main thread, so the network call runs on its own thread.
        new Thread(() -> {
            boolean retry = false;
            try {
                fetchNotifications();
            } catch (Exception ignored) {
                retry = true;
            } finally {
                // Any exception asks for a backoff retry; after a stop, onStopJob's true has
                // already asked for a reschedule.
                if (!stopped) jobFinished(parameters, retry);
            }
        }, "podo-notification-check").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        return true;
    }

    private void fetchNotifications() throws Exception {
        SharedPreferences preferences = preferences(this);
        String token = preferences.getString("token", "");
        if (token.isEmpty()) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null || !allowed(this)) return;
        long after = preferences.getLong("cursor", 0);

        HttpURLConnection connection = (HttpURLConnection) new URL(
            "https://service.example/podo/api/notifications").openConnection();
        try {
            connection.setConnectTimeout(5500);
            connection.setReadTimeout(6500);
            // A redirect is not followed, so it reaches the status check below and fails as an
            // error.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-Podo-App-Version",
                getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

            byte[] body = new JSONObject().put("after", after).toString()
                .getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int code = connection.getResponseCode();
            // A rejected token ends the session and cancels this job, with no retry.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                clearSession(this, token);
                return;
            }
            // 426: the server no longer accepts this app version; skip quietly.
            if (code == 426) return;
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("notification update");

            byte[] response;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before each write: 63000 bytes buffered plus a 2048-byte
                    // read gives 65048 and aborts, so the job retries.
                    if (output.size() + read > 64000) throw new IOException("notification size");
                    output.write(buffer, 0, read);
                }
                response = output.toByteArray();
            }
            JSONArray notifications = new JSONObject(new String(response, StandardCharsets.UTF_8))
                .getJSONArray("notifications");
            synchronized (PodoNotifications.class) {
                // The session may have changed during the request; results for a token that is no
                // longer stored are dropped.
                if (stopped || foreground || !token.equals(preferences.getString("token", ""))) return;
                long cursor = preferences.getLong("cursor", 0);
                for (int index = 0; index < notifications.length(); index++) {
                    JSONObject notification = notifications.getJSONObject(index);
                    long id = notification.getLong("id");
                    // Only ids above the cursor are shown, and the cursor follows each one: cursor
                    // 10 with ids 12, 11, 15 shows 12 and 15 and ends at 15.
                    if (id > cursor) {
                        showNotification(this, manager, Long.toString(id),
                            notification.getString("message"));
                        cursor = id;
                    }
                }
                // Written even when nothing was new, under the lock so activeSession can't
                // interleave.
                preferences.edit().putLong("cursor", cursor).apply();
            }
        } finally {
            connection.disconnect();
        }
    }

}
