/*
 * Runs a foreground service that holds one Session thread. The thread reads a server-sent event
 * stream for the saved session envelope and hands inbox events to Notices. start launches it only
 * when Notices.allowed passes and a session is stored. onStartCommand keeps the running Session if
 * it serves the same current envelope; otherwise it closes it and starts a new one, or stops the
 * service. The Session reconnects with a doubling delay capped at 30 seconds. Rejected
 * credentials, an expired event or a token that cannot be opened lead to Notices.expire. Status
 * text is posted to the main thread and shown only by the current active Session.
 */
package cn.zalrinix.eco;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * Foreground service that keeps the notice event stream connected.
 */
public final class NoticeService extends Service
{
   /**
    * Channel id for the ongoing status notification.
    */
   static final String CONNECTION = "eco_notice_connection";
   /**
    * One notification id is shared by startForeground and later status updates, so each update
    * replaces the same entry.
    */
   private static final int STATUS = 3704;
   /**
    * Read and replaced only on the main thread: in lifecycle callbacks and in runnables the
    * Session posts through a Handler.
    */
   private Session current;

   static void start(final Context context)
   {
      if (!Notices.allowed(context) || !Notices.prefs(context).contains("session")) return;
      try { context.startForegroundService(new Intent(context, NoticeService.class)); }
      // Android may refuse to start a foreground service from the background.
      catch (final IllegalStateException ignored) {}
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      final NotificationChannel channel = new NotificationChannel(
         CONNECTION, "业务提醒连接", NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      Notices.manager(this).createNotificationChannel(channel);
   }

   private Notification status(final String text)
   {
      // Tapping the status notification opens MainActivity through an immutable PendingIntent with
      // request code 9.
      final PendingIntent open = PendingIntent.getActivity(
         this, 9, new Intent(this, MainActivity.class),
         PendingIntent.FLAG_IMMUTABLE);
      return new Notification.Builder(this, CONNECTION)
         .setSmallIcon(R.drawable.ic_notice)
         .setContentTitle("旺高 ECO · 实时通知")
         .setContentText(text)
         .setContentIntent(open)
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setShowWhen(false)
         .build();
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int start)
   {
      // An empty default stands for no stored session; Notices.isCurrent decides whether it is
      // usable.
      final String envelope = Notices.prefs(this).getString("session", "");
      // A repeated start keeps a stream that already serves this session.
      if (current != null && current.envelope.equals(envelope) && Notices.isCurrent(this, envelope))
         return START_STICKY;
      // startForeground runs before the stop path too. A service started with
      // startForegroundService must call startForeground promptly even if it then stops.
      startForeground(STATUS, status("正在连接业务通知"));
      if (current != null) current.close();
      if (!Notices.isCurrent(this, envelope))
      {
         // stopSelf(start) stops the service only if this is still the latest start request.
         stopSelf(start);
         return START_NOT_STICKY;
      }
      current = new Session(envelope);
      current.start();
      return START_STICKY;
   }

   @Override
   public void onDestroy()
   {
      // Closing the Session here stops its reconnect loop.
      if (current != null) current.close();
      current = null;
      stopForeground(STOP_FOREGROUND_REMOVE);
      super.onDestroy();
   }

   /** Reads one bounded UTF-8 line without buffering the whole stream; null at end of stream. */
   static String line(final InputStream input) throws IOException
   {
      // Example: the bytes "data: x\r\n" give "data: x". A carriage return anywhere in the line is
      // dropped.
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      int read;
      while ((read = input.read()) != -1 && read != '\n')
      {
         // The size is checked before each byte is added, so a line over 16384 bytes throws
         // instead of growing.
         if (out.size() >= 16384) throw new IOException("frame too large");
         if (read != '\r') out.write(read);
      }
      // At end of stream it returns null, even if a partial last line without a newline was read.
      return read == -1 ? null : out.toString(StandardCharsets.UTF_8.name());
   }

   @Override
   public IBinder onBind(final Intent intent)
   {
      // Binding is not supported.
      return null;
   }

   /** Reads the notice stream on its own thread and reconnects with backoff. */
   private final class Session extends Thread
   {
      /**
       * volatile because close runs on the main thread while run reads the flags on the session
       * thread.
       */
      private volatile boolean closing;
      /**
       * Published so close can disconnect a connect or read that is blocking on the session
       * thread.
       */
      private volatile HttpURLConnection connection;
      final String envelope;
      /**
       * Reconnect delay in seconds, 1 to 30. An inbox event resets it to 1.
       */
      private int delay = 1;

      Session(final String envelope)
      {
         super("ECO-notice-stream");
         this.envelope = envelope;
      }

      void close()
      {
         closing = true;
         // interrupt wakes the thread from its backoff sleep, which then returns.
         interrupt();
         final HttpURLConnection socket = connection;
         // Disconnect off the calling thread, which may be the main thread.
         if (socket != null) new Thread(socket::disconnect, "ECO-notice-close").start();
      }

      boolean active()
      {
         // A session stays active until it is closed or Notices no longer treats its envelope as
         // current.
         return !closing && Notices.isCurrent(NoticeService.this, envelope);
      }

      private void update(final String text)
      {
         // Only the current, still active session updates the status notification.
         new Handler(getMainLooper()).post(() ->
         {
            if (current == this && active())
               Notices.manager(NoticeService.this).notify(STATUS, status(text));
         });
      }

      @Override
      public void run()
      {
         String token = null;
         // If the stored envelope cannot be opened, the envelope is expired, the loop is skipped
         // and the service stops below.
         try { token = NoticeSession.open(envelope); }
         catch (final Exception malformed)
         {
            Notices.expire(NoticeService.this, envelope);
         }
         while (token != null && active())
         {
            try { receive(token); }
            catch (final Exception ignored)
            {
               // A dropped connection is normal on mobile networks; reconnect below.
            }
            finally
            {
               // Every attempt disconnects in finally, whether it ended normally or threw.
               final HttpURLConnection stale = connection;
               connection = null;
               if (stale != null) stale.disconnect();
            }
            if (!active()) break;
            update("连接中断，正在重连");
            // The sleep is delay seconds plus 0 to 499 ms. Delays grow 1, 2, 4, 8, 16, 30 and then
            // stay at 30.
            try { Thread.sleep(delay * 1000L + ThreadLocalRandom.current().nextInt(500)); }
            catch (final InterruptedException stopped) { return; }
            delay = Math.min(30, delay * 2);
         }
         new Handler(getMainLooper()).post(() ->
         {
            // The service stops only if this Session is still current and was not closed by the
            // service.
            if (current == this && !closing) stopSelf();
         });
      }

      private void receive(final String token) throws Exception
      {
         final HttpURLConnection socket =
            (HttpURLConnection) new URL(EcoSite.ORIGIN + "/v1/notices/stream").openConnection();
         // The connection is published before connecting so that close can reach it. The active
         // check right after covers a close that happened in between.
         connection = socket;
         if (!active()) return;
         // Redirects are not followed, so a redirect answer fails the status check below.
         socket.setInstanceFollowRedirects(false);
         socket.setUseCaches(false);
         socket.setConnectTimeout(8_000);
         // A stream that stays silent past 65 seconds times out, and run reconnects.
         socket.setReadTimeout(65_000);
         socket.setRequestProperty("Authorization", "Bearer " + token);
         socket.setRequestProperty("Accept", "text/event-stream");
         final int status = socket.getResponseCode();
         // Rejected credentials end the session.
         if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
            status == HttpURLConnection.HTTP_FORBIDDEN)
         {
            Notices.expire(NoticeService.this, envelope);
            return;
         }
         // Other statuses or content types return normally, and run reconnects after the backoff.
         if (status != HttpURLConnection.HTTP_OK || socket.getContentType() == null ||
            !socket.getContentType().startsWith("text/event-stream")) return;
         String event = "";
         String data = "";
         boolean verified = false;
         try (var input = new BufferedInputStream(socket.getInputStream()))
         {
            String line;
            while (active() && (line = line(input)) != null)
            {
               // Only "event: " and "data: " with one space are read. A later data line replaces
               // an earlier one instead of being joined to it.
               if (line.startsWith("event: ")) event = line.substring(7);
               else if (line.startsWith("data: ")) data = line.substring(6);
               else if (line.isEmpty())
               {
                  // A blank line ends one event.
                  if (event.equals("expired"))
                  {
                     Notices.expire(NoticeService.this, envelope);
                     return;
                  }
                  if (event.equals("inbox"))
                  {
                     // Malformed JSON throws out of receive; run then drops the connection and
                     // reconnects.
                     Notices.received(NoticeService.this, envelope, new JSONObject(data));
                     delay = 1;
                     // Show the connected state once.
                     if (!verified)
                     {
                        verified = true;
                        update("已连接，正在接收业务提醒");
                     }
                  }
                  event = "";
                  data = "";
               }
            }
         }
      }
   }
}
