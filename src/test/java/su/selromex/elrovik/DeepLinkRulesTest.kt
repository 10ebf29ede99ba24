/*
 * The tests call the repository's deep-link handling directly and check its effect on the session
 * and on pendingRoute. The first test walks through auth codes, request links, share links and
 * links that resolve to nothing, clearing the route between cases. The second test starts
 * MainActivity with several link sources at once and then delivers intents with fewer of them.
 * This shows which source the activity prefers: data URI, then the deepLink extra, then requestId.
 */
package su.selromex.elrovik

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.DraftCreate

/** The branches of Repo.handleDeepLink and which part of an intent MainActivity takes as the link. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkRulesTest {
    @get:Rule val rule = AppRule()

    /**
     * runBlocking lets the test await each suspend handleDeepLink before asserting.
     */
    @Test fun eachKindOfLinkTakesItsBranch() = runBlocking {
        Stand.freshApp()
        val repo = AppDependencies.repo
        // Auth code: a bad one signs nobody in, the issued one starts the session.
        repo.handleDeepLink("elrovik://auth?code=nope")
        // An unknown auth code leaves nobody signed in.
        assertNull(repo.me.value)
        // The stand issues a real Telegram sign-in code whose user has display name "dlr_tg".
        val code = Stand.state.tx { telegramCode("dlr-nonce-1", "880001", "dlr_tg") }
        repo.handleDeepLink("elrovik://auth?code=$code")
        assertEquals("dlr_tg", repo.me.value?.displayName)
        // A successful sign-in also saves the token on the platform.
        assertNotNull(AppDependencies.platform.savedToken)
        // Request link: the helper card's route.
        repo.handleDeepLink("elrovik://request/42?from=push")
        assertEquals("helper/42", repo.pendingRoute.value)
        // consumeRoute clears pendingRoute, so each later case starts from null; the final null
        // check relies on this.
        repo.consumeRoute()
        // Share link: resolved through the backend, the token kept for the card.
        val owner = Stand.api(Stand.user("dlr-owner"))
        val r = owner.createDraft(DraftCreate("Сел аккумулятор, не заводится", lat = 55.03, lon = 82.92))
        val url = owner.share(r.id).url
        // A fragment is appended to check the share URL still resolves with it.
        repo.handleDeepLink("$url#top")
        // The route keeps the token after "/r/" as the share parameter; a URL ending in "/r/abc"
        // for request 5 gives "helper/5?share=abc".
        assertEquals("helper/${r.id}?share=${url.substringAfter("/r/")}", repo.pendingRoute.value)
        repo.consumeRoute()
        // Unknown or unresolvable: nothing.
        repo.handleDeepLink("elrovik://settings")
        // A share token the backend cannot resolve sets no route either.
        repo.handleDeepLink("${Stand.url}/r/nosuchtoken")
        assertNull(repo.pendingRoute.value)
    }

    @Test fun dataUriWinsOverDeepLinkExtraOverRequestId() {
        Stand.freshApp()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Every intent carries requestId "3", so each later one has a lower-priority source to
        // ignore.
        fun intent() = Intent(app, MainActivity::class.java).putExtra("requestId", "3")
        // With all three sources present, the data URI wins: route helper/1.
        val scenario = Stand.launch(intent().putExtra("deepLink", "elrovik://request/2").setData(Uri.parse("elrovik://request/1")))
        val route = AppDependencies.repo.pendingRoute
        rule.waitFor { route.value == "helper/1" }
        // Without data, the deepLink extra wins over requestId.
        scenario.deliver(intent().putExtra("deepLink", "elrovik://request/2"))
        rule.waitFor { route.value == "helper/2" }
        // Only requestId is left, which gives helper/3.
        scenario.deliver(intent())
        rule.waitFor { route.value == "helper/3" }
    }
}
