// Stand-in for the operator's AI service: rule matching on the knowledge phrases, no model.
package su.selromex.elrovik.server

import su.selromex.elrovik.model.AiCard
import su.selromex.elrovik.model.AiLevel
import su.selromex.elrovik.model.ChatAction
import su.selromex.elrovik.model.ChatActions
import su.selromex.elrovik.model.Confidence
import su.selromex.elrovik.model.FailureType
import su.selromex.elrovik.model.Knowledge
import su.selromex.elrovik.model.Moderation
import su.selromex.elrovik.model.Tips
import su.selromex.elrovik.model.Urgency
import su.selromex.elrovik.model.VehicleDto

/**
 * Stand-in for the operator's AI service (no model is rebuilt here): a request's card and the
 * assistant's replies are worked out from the text against the knowledge phrases.
 */
class Ai(private val k: Knowledge) {
    private fun norm(s: String) = " " + s.lowercase().replace('ё', 'е').replace(Regex("[^a-zа-я0-9]+"), " ").trim() + " "

    /** A phrase matches at a word start; the score is the number of phrases found. Best first, misses left out. */
    fun rank(text: String): List<Pair<FailureType, Int>> {
        val t = norm(text)
        return k.failures.map { f -> f to f.phrases.count { t.contains(" " + norm(it).trim()) } }
            .filter { it.second > 0 }.sortedByDescending { it.second }
    }

    /** Urgent place named in the text (matched by its stem), if any. */
    private fun urgentPlace(text: String): String? {
        val t = norm(text)
        return k.waveParams.urgentPlaces.firstOrNull { p -> val w = norm(p).trim(); t.contains(" " + w.take(maxOf(4, w.length - 2))) }
    }

    private fun whatQuestion() =
        "Что случилось с машиной: " + k.failures.take(3).joinToString(", ") { it.title.lowercase() } + " или что-то другое?"

    /** The card for a known failure (or [Knowledge.OTHER] / unknown code → no failure data). */
    fun cardFor(code: String?, text: String, vehicle: VehicleDto?, equipment: List<String> = emptyList()): AiCard {
        val f = k.failure(code)
        val place = urgentPlace(text)
        return AiCard(
            failureCode = code,
            confidence = Confidence.HIGH,
            equipmentNeeded = equipment.ifEmpty { f?.equipment.orEmpty() },
            equipmentAlt = f?.alt.orEmpty(),
            urgency = if (place != null) Urgency.HIGH else f?.urgencyHint ?: Urgency.MEDIUM,
            urgencyReason = place?.let { "Упомянуто: $it" } ?: f?.danger,
            actionsNow = Tips.forVehicle(f?.selfHelp.orEmpty(), vehicle),
            title = f?.title ?: if (code == Knowledge.OTHER) "Другая поломка" else null,
            aiLevel = AiLevel.RULES,
        )
    }

    /** The card for a description: the best failure, how sure the match is, and questions when unsure. */
    fun card(text: String, vehicle: VehicleDto?): AiCard {
        val ranked = rank(text)
        val best = ranked.firstOrNull()
            ?: return AiCard(confidence = Confidence.LOW, questions = listOf(whatQuestion()),
                urgency = urgentPlace(text)?.let { Urgency.HIGH }, moderation = Moderation.OFFTOPIC, aiLevel = AiLevel.RULES)
        val second = ranked.getOrNull(1)?.second ?: 0
        val confidence = when {
            best.second >= 2 && best.second >= 2 * second -> Confidence.HIGH
            best.second > second -> Confidence.MEDIUM
            else -> Confidence.LOW
        }
        val questions = when (confidence) {
            Confidence.LOW -> listOf("Что больше похоже: " + ranked.take(3).joinToString(" или ") { "«${it.first.title.lowercase()}»" } + "?")
            Confidence.MEDIUM -> best.first.signs.take(1).map { "Верно ли, что ${it.replaceFirstChar(Char::lowercase)}?" }
            Confidence.HIGH -> emptyList()
        }
        return cardFor(best.first.code, text, vehicle).copy(confidence = confidence, questions = questions)
    }

    /** "да" / "верно" … at the start of an answer. */
    fun isYes(text: String) = Regex("^ (да|верно|точно|ага|так и есть) ").containsMatchIn(norm(text))

    /** What the request's assistant says about a card. */
    fun summary(card: AiCard): String = when {
        card.moderation == Moderation.OFFTOPIC -> "Похоже, это не про поломку на дороге. Опишите, что случилось с автомобилем"
        else -> "Похоже: ${card.title}." + (card.questions.firstOrNull()?.let { " $it" }
            ?: card.actionsNow.firstOrNull()?.let { " Пока ждёте помощь: ${it.replaceFirstChar(Char::lowercase)}" } ?: "")
    }

    /** Advice for a failure: its self-help steps and its danger. */
    fun advice(f: FailureType, vehicle: VehicleDto?): String =
        "Похоже, что это «${f.title}». Что можно сделать самому:\n" +
            Tips.forVehicle(f.selfHelp, vehicle).mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n") +
            (f.danger?.let { "\nВажно: $it" } ?: "")

    /** The assistant's answer to a question about an open request: the matched failure, else the request's own. */
    fun answer(question: String, code: String?, vehicle: VehicleDto?): String {
        val f = rank(question).firstOrNull()?.first ?: k.failure(code)
            ?: return "Опишите подробнее, что происходит с машиной, — подскажу, что сделать, пока едет помощник"
        return advice(f, vehicle)
    }

    class Reply(val content: String, val actions: List<ChatAction>, val failureCode: String?)

    private fun create(code: String?) = ChatAction(ChatActions.CREATE, "Создать заявку", code)
    private fun solved() = ChatAction(ChatActions.SOLVED, "Помогло, справился сам")
    private fun pick(f: FailureType) = ChatAction(ChatActions.PICK, f.title, f.code)

    /** The assistant chat's reply to a text (the conversation's user texts, latest last) or to an action. */
    fun chat(texts: List<String>, action: ChatAction?, vehicle: VehicleDto?): Reply {
        when (action?.kind) {
            ChatActions.SOLVED -> return Reply("Отлично, что получилось! Если что-то ещё случится в дороге — пишите", emptyList(), null)
            ChatActions.CREATE -> return Reply("Создаём заявку: опишу помощникам то, что вы рассказали", emptyList(), action.failureCode)
            ChatActions.PICK -> k.failure(action.failureCode)?.let { return Reply(advice(it, vehicle), listOf(solved(), create(it.code)), it.code) }
        }
        val ranked = rank(texts.lastOrNull().orEmpty()).ifEmpty { rank(texts.joinToString("\n")) }
        val best = ranked.firstOrNull()
            ?: return Reply("Не понял, что случилось с машиной. Опишите, что не работает, что видно и слышно. Может, одно из этого?",
                k.failures.take(4).map(::pick), null)
        val second = ranked.getOrNull(1)?.second ?: 0
        if (best.second == second)
            return Reply("Уточните, что больше похоже:", ranked.take(3).map { pick(it.first) } + create(null), null)
        return Reply(advice(best.first, vehicle), listOf(solved(), create(best.first.code)), best.first.code)
    }
}
