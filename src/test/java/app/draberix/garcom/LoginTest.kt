/*
 * Tests login and logout for both team accounts, refusal of a wrong password and of accounts
 * outside the team, and renewal of an expired token. Checks read the stored Session and the
 * services started or stopped, as recorded by Robolectric's shadow of the application.
 */
package app.draberix.garcom

import app.draberix.garcom.data.Api
import app.draberix.garcom.data.ProntosService
import app.draberix.garcom.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
  private val ctx get() = RuntimeEnvironment.getApplication()

  @Before fun setUp() = iniciar()

  @Test fun entraComoEquipeESai() {
    for (conta in listOf("garcom", "gerente")) {
      val a = abrir().entrar("$conta@loja.com", "${conta}123")
      a.ver("Mesa 3")
      // Login must start ProntosService, and Sair must stop it.
      assertEquals(ProntosService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
      a.tocar("Sair")
      a.ver("Entrar")
      assertFalse(Session.temSessao(ctx))
      assertEquals(ProntosService::class.java.name, shadowOf(ctx).nextStoppedService.component?.className)
    }
  }

  @Test fun recusaSenhaErradaEContaForaDaEquipe() {
    abrir().entrar("garcom@loja.com", "errada").ver("E-mail ou senha incorretos")
    for (conta in listOf("caixa", "admin")) {
      abrir().entrar("$conta@loja.com", "${conta}123").ver("Acesso exclusivo da equipe.")
      assertFalse(Session.temSessao(ctx))
    }
  }

  @Test fun renovaTokenVencidoPeloRefresh() {
    val s = Api.login("garcom@loja.com", "garcom123")
    // expires = 0 marks the saved token as expired, so opening the app has to renew it.
    Session.salvar(ctx, s.copy(expires = 0))
    abrir().ver("Mesa 3")
    assertNotEquals(s.token, Session.ler(ctx)!!.token)
    // The same old session is saved again; the backend drops a refresh token once used, so this
    // renewal fails.
    Session.salvar(ctx, s.copy(expires = 0))
    abrir().ver("Sessão expirada. Entre novamente")
  }
}
