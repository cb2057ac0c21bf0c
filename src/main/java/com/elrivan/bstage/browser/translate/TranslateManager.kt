/*
 * Translates the page's texts into the device's language on the device: finds a text's language,
 * downloads the translation models it needs (downloadingListener hears true when a download starts and
 * false when all are done; the event bus gets TranslateDownLoadStatus LOADING then SUCCESS), translates
 * one text or a list, and deletes the models. Results reach the callbacks on the main thread.
 */
package com.elrivan.bstage.browser.translate

import android.os.Handler
import android.os.Looper
import com.elrivan.bstage.browser.eventbus.EventBusAction
import com.elrivan.bstage.browser.eventbus.EventBusAction.ImageDownLoadStatus.Status
import com.elrivan.bstage.browser.util.DisplayUtils
import java.util.Locale
import translation.TranslationEngine

class TranslateManager private constructor() {

    var downloadingListener: ((Boolean) -> Unit)? = null

    private var downloads = 0
    private val handler = Handler(Looper.getMainLooper())

    /** Whether a model download is running. */
    val downloading: Boolean
        @Synchronized get() = downloads > 0

    /** The language that texts are translated into: the device's. */
    private val targetLanguage: String
        get() = Locale.getDefault().language

    /**
     * Finds [text]'s language: [callback] gets its code (e.g. "ko", "und" when unknown) and the language to translate
     * it from, null when it cannot be translated. A text in another language than the device's gets its models
     * downloaded.
     */
    fun checkTranslate(text: String, callback: (languageCode: String?, languageText: String?) -> Unit) {
        val code = TranslationEngine.identifyLanguage(text)
        val language = code.takeIf { it in TranslationEngine.LANGUAGES }
        handler.post { callback(code, language) }
        if (language != null && language != targetLanguage) withModels(language) {}
    }

    /** [callback] gets [text] (request [id]) translated from [languageText] (found when null); null when it cannot be. */
    fun requestTranslateText(id: String, text: String, languageText: String?, callback: (String?) -> Unit) {
        val source = languageText ?: TranslationEngine.identifyLanguage(text)
        withModels(source) { ready ->
            DisplayUtils.log("translate $id: $source -> $targetLanguage ($ready)", TAG)
            callback(if (ready) TranslationEngine.translate(text, source, targetLanguage) else null)
        }
    }

    /** [callback] gets each text of [list] (request [id]) translated from [languageText]; null when they cannot be. */
    fun requestTranslateTextList(id: String, languageText: String?, list: List<String>, callback: (List<String>?) -> Unit) {
        val source = languageText ?: TranslationEngine.identifyLanguage(list.joinToString(" "))
        withModels(source) { ready ->
            DisplayUtils.log("translate list $id: $source -> $targetLanguage ($ready)", TAG)
            callback(if (ready) list.map { TranslationEngine.translate(it, source, targetLanguage) } else null)
        }
    }

    /** Deletes the downloaded models. */
    fun removeLanguages() {
        TranslationEngine.deleteModels()
    }

    /** Runs [then] on the main thread once [source]'s and the device language's models are there (false: they cannot be). */
    private fun withModels(source: String, then: (Boolean) -> Unit) {
        val target = targetLanguage
        if (source !in TranslationEngine.LANGUAGES || target !in TranslationEngine.LANGUAGES) {
            handler.post { then(false) }
            return
        }
        val missing = setOf(source, target).filterNot { TranslationEngine.isDownloaded(it) }
        if (missing.isEmpty()) {
            handler.post { then(true) }
            return
        }
        var left = missing.size
        var ok = true
        downloadStarted()
        missing.forEach { language ->
            TranslationEngine.download(language) { done ->
                ok = ok && done
                if (--left == 0) {
                    then(ok)
                    downloadEnded()
                }
            }
        }
    }

    private fun downloadStarted() {
        val first = synchronized(this) { ++downloads == 1 }
        if (first) handler.post { downloadingListener?.invoke(true) }
        if (first) EventBusAction.getInstance().post(EventBusAction.TranslateDownLoadStatus(Status.LOADING))
    }

    private fun downloadEnded() {
        val last = synchronized(this) { --downloads == 0 }
        if (last) downloadingListener?.invoke(false)
        if (last) EventBusAction.getInstance().post(EventBusAction.TranslateDownLoadStatus(Status.SUCCESS))
    }

    companion object {
        private const val TAG = "translate"
        private val instance = TranslateManager()

        @JvmStatic
        fun getInstance(): TranslateManager = instance
    }
}
