/*
 * Foreground service that polls the API every five seconds for ready tables, lists them in a
 * high-priority notification and loops an alarm sound until none remain. onCreate creates both
 * channels and starts in the foreground before onStartCommand launches the single polling
 * coroutine. The loop and onDestroy share the player under a lock on the service; notification 1
 * shows status, notification 2 the alarm.
 */
package app.draberix.garcom.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.IBinder

import androidx.core.app.NotificationCompat

import app.draberix.garcom.R
import app.draberix.garcom.ui.MainActivity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ProntosService : Service() {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Non-null once the loop is launched, so repeated starts don't start a second one.
   */
  private var job: Job? = null
  private var player: MediaPlayer? = null
  private val nm by lazy { getSystemService(NotificationManager::class.java) }

  /**
   * alarm picks the high-importance channel and priority; both kinds are ongoing and open
   * MainActivity when tapped.
   */
  private fun note(t: String, alarm: Boolean = false): Notification {
    val tap = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    return NotificationCompat.Builder(this, if (alarm) "prontos" else "monitor")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(t).setContentText("Abra Prontos e confirme Retirado")
      .setContentIntent(tap).setOngoing(true)
      .setPriority(if (alarm) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW).build()
  }

  override fun onCreate() {
    super.onCreate()
    nm.createNotificationChannel(NotificationChannel("monitor", "Monitoramento", NotificationManager.IMPORTANCE_LOW))
    nm.createNotificationChannel(NotificationChannel("prontos", "Mesas prontas", NotificationManager.IMPORTANCE_HIGH))
    startForeground(1, note("Monitorando mesas"))
  }

  override fun onStartCommand(i: Intent?, f: Int, s: Int): Int {
    if (job != null) return START_NOT_STICKY
    // Polls the ready tables every 5 seconds while a session exists
    job = scope.launch {
      // Previous poll's ids: after 7, a poll returning 7 and 9 reposts the notification; a repeat
      // of 7 and 9 does not.
      var seen = emptySet<Long>()
      while (isActive) {
        try {
          if (!Session.temSessao(this@ProntosService)) { stopSelf(); break }
          val api = Api(this@ProntosService)
          val lojaId = api.lojaId()
          val ready = api.prontos(lojaId)
          ensureActive()
          val now = ready.map { it.getLong("id") }.toSet()
          if (ready.isEmpty()) {
            silence()
            nm.cancel(2)
          } else {
            if (now != seen) {
              val mesas = ready.map { it.getInt("mesa") }.distinct().joinToString(" · ") { "Mesa $it pronta para retirar" }
              nm.notify(2, note(mesas, true))
            }
            // The alarm loops until no table is left waiting
            if (player == null) synchronized(this@ProntosService) {
              if (isActive) player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                resources.openRawResourceFd(R.raw.novo_pedido).use {
                  setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
                isLooping = true; setVolume(1f, 1f); prepare(); start()
              }
            }
          }
          // Updated on empty polls too, so a table that reappears raises the notification again.
          seen = now
          nm.notify(1, note("Monitorando mesas"))
        } catch (e: Exception) {
          // Rethrown so cancellation ends the loop instead of being reported as a connection
          // error.
          if (e is CancellationException) throw e
          // Resetting seen makes the next successful poll repost the alarm notification.
          silence(); nm.cancel(2); seen = emptySet(); nm.notify(1, note("Sem conexão ou acesso · tentando novamente"))
        }
        delay(5_000)
      }
    }
    return START_NOT_STICKY
  }

  private fun silence() = synchronized(this) { player?.release(); player = null }
  override fun onTimeout(startId: Int, fgsType: Int) { stopSelf() }
  override fun onBind(i: Intent?): IBinder? = null
  /**
   * Cancelling the scope first keeps the loop from starting a new player after silence releases
   * it.
   */
  override fun onDestroy() { scope.cancel(); silence(); nm.cancel(2); super.onDestroy() }
}
