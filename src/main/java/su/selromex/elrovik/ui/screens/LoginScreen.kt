/*
 * Renders the sign-in screen and starts three sign-in paths: Telegram through a URL handed to the
 * platform with a random nonce, VK through a platform callback that yields a token, and a test
 * login shown only when the backend version reports env "test". The VK and test paths exchange
 * credentials through repo.api and pass the result to repo.onSession inside the composition scope,
 * writing any failure message into the shared error state. Nothing navigates directly; the screen
 * watches repo.me and calls onDone once a user appears.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.security.SecureRandom
import kotlinx.coroutines.launch
import su.selromex.elrovik.BuildInfo
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.ClientKind
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.ui.components.PrimaryButton
import su.selromex.elrovik.ui.components.SecondaryButton
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

/**
 * Экран входа: кнопки Telegram и VK, панель тестового входа
 * (видна, только если бэкенд отдаёт env="test").
 *
 * Переход дальше выполняется реактивно: LaunchedEffect на repo.me вызывает [onDone],
 * как только в репозитории появляется пользователь.
 */
@Composable
fun LoginScreen(onDone: (Me) -> Unit) {
    val repo = AppDependencies.repo
    val platform = AppDependencies.platform
    // The scope is tied to this composable, so a sign-in request still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // Both flows are collected as Compose state, so any new value from repo.me or repo.version
    // recomposes the screen; version decides whether the test panel below is composed.
    val me by repo.me.collectAsState()
    val version by repo.version.collectAsState()

    // One error slot serves the VK and test paths, so whichever failure came last is the one
    // displayed; these remembered values survive recomposition but are lost when the screen leaves
    // composition.
    var error by remember { mutableStateOf<String?>(null) }
    var testLogin by remember { mutableStateOf("") }
    var testSecret by remember { mutableStateOf("") }

    // Keyed on me, the effect reruns whenever the user value changes; a null value does nothing,
    // and each new non-null user triggers onDone again.
    LaunchedEffect(me) {
        me?.let { onDone(it) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🚨", fontSize = 56.sp)
        Text(Strings.get("appName"), style = MaterialTheme.typography.headlineSmall)
        Text(Strings.get("tagline"), color = muted)

        PrimaryButton(Strings.get("login.telegram")) {
            // nonce из 16 случайных символов [a-z0-9]
            val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
            val rng = SecureRandom()
            // rng.nextInt(36) yields an index from 0 to 35, so each of the 16 positions is drawn
            // uniformly from the 36-character alphabet.
            val nonce = (1..16).map { alphabet[rng.nextInt(alphabet.length)] }.joinToString("")
            // No result is handled here; the screen moves on only when repo.me later becomes
            // non-null.
            platform.loginTelegram(
                "https://app.example/auth/telegram/widget?client=${platform.client.db}&nonce=$nonce"
            )
        }
        SecondaryButton(Strings.get("login.vk")) {
            // A null token sets the generic error string; otherwise the token goes to authVkId on
            // a coroutine, and a thrown exception puts its message into error, which becomes null
            // when the exception carries no message.
            platform.loginVk { token ->
                if (token == null) error = Strings.get("login.error")
                else scope.launch {
                    runCatching { repo.onSession(repo.api.authVkId(token, platform.client)) }
                        .onFailure { error = it.message }
                }
            }
        }

        // While version is still null or reports any other env, the test panel is not composed at
        // all.
        if (version?.env == "test") {
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(Strings.get("login.test"), style = MaterialTheme.typography.titleMedium)
                    // The IME Done action and the button share this lambda. It reads testLogin and
                    // testSecret when it runs, not when it is created, and trims both. The client is
                    // always ClientKind.ANDROID here, while the VK path passes platform.client.
                    val submit: () -> Unit = {
                        scope.launch {
                            runCatching {
                                repo.onSession(repo.api.authTest(testLogin.trim(), testSecret.trim(), ClientKind.ANDROID))
                            }.onFailure { error = it.message }
                        }
                    }
                    OutlinedTextField(
                        value = testLogin, onValueChange = { testLogin = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(Strings.get("login.testLogin")) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = testSecret, onValueChange = { testSecret = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(Strings.get("login.testSecret")) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        singleLine = true
                    )
                    // Same submit as the IME Done action, so both send the current trimmed field
                    // values.
                    SecondaryButton(Strings.get("login.test")) { submit() }
                }
            }
        }

        // Shown only while error is non-null.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        TextButton(onClick = { platform.openUrl("https://app.example/privacy") }) {
            Text(Strings.get("login.privacy"))
        }

        // The version shown comes from the local BuildInfo constant, not from the backend version
        // collected above.
        Text(Strings.format("common.version", BuildInfo.VERSION_NAME), color = muted, style = MaterialTheme.typography.labelSmall)
    }
}
