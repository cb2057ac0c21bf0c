// Stand-in for the on-device translation engine (language identification, downloadable translation models and the
// translator), which is not part of this project. It identifies a text's language by its script, or for Latin script by
// common words; a language's model "download" completes asynchronously, on the main looper after downloadMillis; a
// translation gives the text back unchanged (it has no dictionaries).
package translation

import android.os.Handler
import android.os.Looper
import java.util.Locale

object TranslationEngine {
    /** The code of a language that could not be identified. */
    const val UNDETERMINED = "und"

    /** The languages that have a translation model. */
    val LANGUAGES = setOf("ar", "de", "en", "es", "fr", "hi", "id", "it", "ja", "ko", "pt", "ru", "th", "vi", "zh")

    /** How long a model download takes. */
    @Volatile
    var downloadMillis = 500L

    private val downloaded = mutableSetOf<String>()
    private val handler = Handler(Looper.getMainLooper())

    private val commonWords = mapOf(
        "en" to setOf("the", "and", "is", "are", "you", "to", "of", "this", "it", "what", "hello", "thanks"),
        "es" to setOf("el", "la", "que", "de", "y", "es", "los", "por", "hola", "gracias", "muy"),
        "fr" to setOf("le", "les", "est", "et", "je", "vous", "une", "pas", "bonjour", "merci", "très"),
        "de" to setOf("der", "die", "das", "und", "ist", "ich", "nicht", "ein", "hallo", "danke", "sehr"),
        "pt" to setOf("não", "você", "obrigado", "olá", "uma", "com", "muito", "está"),
        "it" to setOf("il", "che", "non", "sono", "ciao", "grazie", "molto", "questo"),
        "id" to setOf("dan", "yang", "saya", "tidak", "ini", "itu", "terima", "kasih", "apa"),
        "vi" to setOf("không", "của", "và", "là", "tôi", "bạn", "xin", "chào", "cảm", "ơn")
    )

    /** The language of [text] (a BCP-47 code such as "ko"), or [UNDETERMINED]. */
    fun identifyLanguage(text: String): String {
        for (ch in text) {
            when (Character.UnicodeScript.of(ch.code)) {
                Character.UnicodeScript.HANGUL -> return "ko"
                Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> return "ja"
                Character.UnicodeScript.THAI -> return "th"
                Character.UnicodeScript.CYRILLIC -> return "ru"
                Character.UnicodeScript.ARABIC -> return "ar"
                Character.UnicodeScript.DEVANAGARI -> return "hi"
                else -> {}
            }
        }
        if (text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }) return "zh"
        val words = text.lowercase(Locale.ROOT).split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        return commonWords.maxByOrNull { (_, common) -> words.count { it in common } }
            ?.takeIf { (_, common) -> words.any { it in common } }?.key ?: UNDETERMINED
    }

    fun isDownloaded(language: String): Boolean = synchronized(downloaded) { language in downloaded }

    /** Downloads [language]'s model; [onComplete] hears on the main looper whether it is there. */
    fun download(language: String, onComplete: (Boolean) -> Unit) {
        handler.postDelayed({
            val ok = language in LANGUAGES
            if (ok) synchronized(downloaded) { downloaded.add(language) }
            onComplete(ok)
        }, downloadMillis)
    }

    /** Deletes every downloaded model. */
    fun deleteModels() {
        synchronized(downloaded) { downloaded.clear() }
    }

    /** [text] from [source] into [target]; needs both models. */
    fun translate(text: String, source: String, target: String): String {
        check(isDownloaded(source) && isDownloaded(target)) { "model not downloaded: $source -> $target" }
        return text
    }
}
