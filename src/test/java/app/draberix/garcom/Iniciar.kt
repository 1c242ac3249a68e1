/*
 * Starts the app against the local backend, logs in when -Demail is set, lets the screen settle
 * for about two seconds (40 rounds of 50 ms) and prints its texts.
 */
package app.draberix.garcom

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app against stubs/ and prints its screen: mvn test -Dtest=Iniciar [-Demail=… -Dsenha=…] */
@RunWith(RobolectricTestRunner::class)
class Iniciar {
  @Test fun app() {
    iniciar()
    val a = abrir()
    System.getProperty("email")?.let { a.entrar(it, System.getProperty("senha", "")) }
    repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    println(a.textos().joinToString("\n"))
  }
}
