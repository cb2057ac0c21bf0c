/*
 * Connects a web page in a WebView to the host activity in both directions. The page calls
 * appBstage with a JSON string, which is parsed into a type and a payload object. A matching
 * branch then updates stage data, saves bookmarks through the view model, opens screens, launches
 * intents or sends local broadcasts. Most branches post their work to a main-looper Handler, often
 * 100 ms later, because JavaScript interface calls arrive on a WebView background thread. Going
 * the other way, publishEvent turns a map into a JSON envelope and, through the same handler,
 * evaluates window.bstage.emit in the page. Branches that read the bookmark or stage view items
 * skip their work, or pass nulls, until setBookMarkViewItem and setStageInfoViewItem have supplied
 * them.
 */
package com.elrivan.bstage.browser.ui.webview

import com.elrivan.bstage.browser.action.PendingAction

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity

import com.elrivan.bstage.browser.broadcast.LocalBroadcaster

import com.elrivan.bstage.browser.network.log.SendData
import world.mnetplus.talk.MainActivity
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.IAPItem
import com.elrivan.bstage.browser.ui.webview.model.StageInfoViewItem
import com.elrivan.bstage.browser.ui.webview.model.TranslateItem
import com.elrivan.bstage.browser.ui.webview.model.WebCircleInfo
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import com.elrivan.bstage.browser.config.AppConstants

import java.io.StringReader

import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.logging.LogProps

import com.elrivan.bstage.browser.menu.MainMenuBottomFragment

import com.elrivan.bstage.browser.notification.NotificationManagerWrapper

import com.elrivan.bstage.browser.translate.TranslateManager

import com.elrivan.bstage.browser.util.Constants
import com.elrivan.bstage.browser.util.DisplayUtils
import com.elrivan.bstage.browser.util.WebViewUtils

import com.elrivan.bstage.browser.webbridge.MainMenuListener
import com.elrivan.bstage.browser.webbridge.WebClassInterface
import com.elrivan.bstage.browser.webbridge.WebEventType
import com.elrivan.bstage.browser.webbridge.WebViewModel

import world.mnetplus.talk.aos.R

class WebAppInterface(
  private val context: FragmentActivity,
  private val classInterface: WebClassInterface,
  private val webView: WebView,
  private val viewModel: WebViewModel
) {

  /**
   * The stage view item given through setStageInfoViewItem. It is separate from the JSON stageInfo
   * parsed inside appBstage and from the WebStageInfo held by classInterface. It supplies the
   * title, thumbnail and stage id for bookmarks, the menu and openSchemeUrl.
   */
  private var stageInfo: StageInfoViewItem? = null
  /**
   * Null until setBookMarkViewItem is called. Every branch that reaches it through ?. quietly does
   * nothing while it is null.
   */
  private var bookMark: BookMarkViewItem? = null
  /**
   * The elapsedRealtime of the last checkRoomAndHistoryClickTime call, whether that call was
   * accepted or rejected.
   */
  private var lastClickTime = 0L
  /**
   * The wall-clock millisecond time of the last accepted circle or circleCreate message. It is -1
   * after setCircleLoadingFinish.
   */
  private var lastCircleTime = -1L
  /**
   * Bound to the main looper, so every posted runnable runs on the UI thread whatever thread
   * posted it.
   */
  private val handler: Handler

  init {
    // The listener reads handler only when it fires, which is later, so it can be set before
    // handler is assigned.
    setTranslateDownloadingListener()

    handler = Handler(Looper.getMainLooper())
  }

  /**
   * Set true when a circle or circleCreate message is accepted. While it is true, repeats within
   * 3000 ms of lastCircleTime are dropped. After that window they pass even if it was never
   * cleared.
   */
  private var circleLoading = false

  // 자바스크립트에서 호출할 함수
  @JavascriptInterface
  fun appBstage(jsonData: String?) {
    // Null input and JSON that is not an object, such as an array or a primitive, are ignored.
    // Text that is not valid JSON makes parseReader throw, and nothing in this method catches it.
    if (jsonData != null) {
      DisplayUtils.log("jsonData = $jsonData", "max")
      val jsonObj = JsonParser.parseReader(StringReader(jsonData))
      if (jsonObj is JsonObject) {
        val jsonTop = jsonObj.asJsonObject

        // A missing type stays "" and falls to the else branch. A missing payload stays an empty
        // object, so every has() check below fails.
        var type = ""
        var payload = JsonObject()
        var stageId = ""
        if (jsonTop.has("type")) {
          type = jsonTop.get("type").asString
        }
        if (jsonTop.has("payload")) {
          payload = jsonTop.get("payload").asJsonObject
        }

        // payload에 stageInfo가 같이 넘어오면 브릿지에서 기억해 두고 사용
        if (payload.has("stageInfo")) {
          val stageInfo = payload.get("stageInfo").asJsonObject
          // Only stageId, bid, sessionId and a non-empty stageHost are copied into the existing
          // WebStageInfo. If classInterface has none yet, nothing is copied. Parse errors are
          // swallowed so the message is still dispatched.
          try {
            val sInfo =
              Gson().fromJson(stageInfo, WebStageInfo.StageInfo::class.java)
            if (sInfo != null && classInterface.getWebStageInfo() != null) {
              classInterface.getWebStageInfo()?.getStageInfo()?.setStageId(sInfo.getStageId())
              classInterface.getWebStageInfo()?.getStageInfo()?.setBid(sInfo.getBid())
              classInterface.getWebStageInfo()?.getStageInfo()?.setSessionId(sInfo.getSessionId())

              if (sInfo.getStageHost().isNullOrEmpty() != true) {
                classInterface.getWebStageInfo()?.getStageInfo()?.setStageHost(sInfo.getStageHost())
              }
            }

          } catch (_: Exception) {
          }

          // This local stageId is read only by the joinedSpace and deleteSpace branch. It stays ""
          // when the payload has no stageInfo.
          if (stageInfo.has("stageId")) {
            stageId = stageInfo.get("stageId").asString
          }
        }

        // Unknown types reach the empty else branch and are ignored.
        when (type) {
          "log" -> {
            handler.postDelayed({ handlePayload(payload) }, 100)
          }

          "refreshLogin",
          "login" -> {
            // A token missing from the payload is passed on as null.
            val accessToken = if (payload.has("accessToken")) {
              payload.get("accessToken").asString
            } else {
              null
            }

            val refreshToken = if (payload.has("refreshToken")) {
              payload.get("refreshToken").asString
            } else {
              null
            }

            val url = if (payload.has("redirectUrl")) {
              val stageUrl = payload.get("redirectUrl").asString
              if (stageUrl != null) {
                if (!stageUrl.startsWith("http")) {
                  "https://$stageUrl"
                } else {
                  stageUrl
                }
              } else {
                DisplayUtils.formatUrl(classInterface.getCurrentUrl() ?: "")
              }

            } else {
              DisplayUtils.formatUrl(classInterface.getCurrentUrl() ?: "")
            }

            val title = stageInfo?.getTitle()
            val thumbnail = stageInfo?.getThumbnail()
            val bookMarkStageId = stageInfo?.getStageId()

            // The last argument is true only for refreshLogin, so inserBookMark can tell a token
            // refresh from a login.
            viewModel.inserBookMark(
              accessToken, refreshToken, thumbnail, title ?: "", url, bookMarkStageId,
              type == "refreshLogin"
            )
            // The in-memory bookmark also gets the token, which the stageInfo branch later reads
            // to compute isNewLogin.
            bookMark?.setAccessToken(accessToken)
            // 로그 수집이 켜져 있을 때
            if (viewModel.logEnabled) {
              CircleLogger.getInstance().setStage(stageId = stageInfo?.getStageId() ?: "", title = stageInfo?.getTitle() ?: "")
            }
          }

          "logout" -> {
            // Passes null as the second argument of updateBookMark, then deletes the bookmark's
            // circle resources. Nothing happens without a bookmark.
            bookMark?.let {
              viewModel.updateBookMark(it, null)
              viewModel.deleteCircleResources(it)
            }

          }

          "close" -> {
            // Posted to the main thread because closeEvent starts an activity and finishes the
            // current one.
            handler.post { closeEvent(payload) }
          }

          "changeStage" -> {
            val title = if (payload.has("title")) {
              payload.get("title").asString
            } else {
              null
            }

            val thumbnail = if (payload.has("thumbnail")) {
              payload.get("thumbnail").asString
            } else {
              null
            }

            // The menu appears only when a bookmark is set. A payload title or thumbnail overrides
            // the stage view item's value unless it is null or empty.
            bookMark?.let {
              val menuThumbnail = if (thumbnail.isNullOrEmpty()) stageInfo?.getThumbnail() else thumbnail
              val menuTitle = if (title.isNullOrEmpty()) stageInfo?.getTitle() else title
              val menuStageInfo = classInterface.getWebStageInfo()
              MainMenuBottomFragment().apply {
                bookMarkItem = it
                thumbnailUrl = menuThumbnail
                stageTitle = menuTitle
                webStageInfo = menuStageInfo
                menuListener = MainMenuListener(this@WebAppInterface)
                show(this@WebAppInterface.context.supportFragmentManager, this.tag)
              }
              // When the value stored under this key equals "dev", debug mode is switched on in
              // the host.
              if (WebViewUtils.getInstance().getValue("nJPHOUpdU8p+HF3L6X+jWw==") == "dev") {
                classInterface.enableDebugMode()
              }
            }

            // The menu-guide flag is cleared even when no menu was shown. commit() writes it
            // synchronously.
            context.getSharedPreferences(
              context.packageName,
              Context.MODE_PRIVATE
            ).edit().putBoolean("KEY_SHOW_MENU_GUIDE", false).commit()
          }

          "isBstage" -> {
            // Replies with the app state and then the coach-mark flag. The flag defaults to true
            // until a setShowCoachMark message stores false.
            publishEvent(WebEventType.AppState, makeAppStageData())
            publishEvent(WebEventType.ShowCoachMark, hashMapOf<String, Any>().apply {
              put("show", context.getSharedPreferences(
                context.packageName,
                Context.MODE_PRIVATE
              ).getBoolean("KEY_WEB_SHOW_COACH_MARK", true))
            })
          }

          "requestAppState" -> {
            publishEvent(WebEventType.AppState, makeAppStageData())
          }

          "clickNotificationSetting" -> {
            // The settings intent goes through the host's launcher, not context.startActivity.
            Intent().apply {
              action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
              putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
              classInterface.getNotificationSettingLauncher().launch(this)
            }
          }

          "shareUrl" -> {
            handler.postDelayed({ shareText(payload) }, 100)
          }

          "fileDownload" -> {
            // The outer type applies to every file. Each file is posted on its own 100 ms delay.
            // Entries that are not objects or have no url are skipped.
            if (payload.has("files")) {
              val type = if (payload.has("type")) {
                payload.get("type").asString
              } else {
                ""
              }
              for (item in payload.get("files").asJsonArray) {
                if (item is JsonObject) {
                  val fItem = item.asJsonObject
                  val url = fItem.get("url")?.asString ?: continue
                  val contentType = fItem.get("contentType")?.asString ?: ""
                  handler.postDelayed(
                    { openDataOrUrl(url, contentType, type) },
                    100
                  )
                }
              }
            }
          }

          "stageInfo" -> {
            // Replaces the whole WebStageInfo. isNewLogin is true only when the bookmark has a
            // token and isAccessTokenExpires returns false.
            val webStageInfo = Gson().fromJson(payload, WebStageInfo::class.java)
            classInterface.setWebStageInfo(webStageInfo)
            val accessToken = bookMark?.getAccessToken()
            val isNewLogin = if (accessToken != null) {
              bookMark?.isAccessTokenExpires() == false
            } else {
              false
            }

            // Each pending action is reset to None whether or not the bookmark had the needed id,
            // so it runs at most once. Example: JoinRoom with a room id and an unexpired token
            // opens room info; with no token or an expired one, it reloads the current URL
            // instead.
            when (classInterface.getPendingAction()) {
              PendingAction.AddStream -> {
                // The circle list opens only if the page reported a user.
                if (webStageInfo.getUser() != null) {
                  handler.postDelayed({ openCircleList() }, 100)
                }
                classInterface.setPendingAction(PendingAction.None)
              }

              PendingAction.JoinRoom -> {
                bookMark?.getRoomId()?.let {
                  if (isNewLogin == true) {
                    handler.postDelayed({ openRoomInfo() }, 100)
                  } else {
                    handler.postDelayed({ refreshPage() }, 100)
                  }
                }
                classInterface.setPendingAction(PendingAction.None)
              }

              PendingAction.JoinCircle -> {
                bookMark?.getCircleId()?.let {
                  if (isNewLogin == true) {
                    handler.postDelayed({ joinRoom() }, 100)
                  } else {
                    handler.postDelayed({ reloadPage() }, 100)
                  }
                }
                classInterface.setPendingAction(PendingAction.None)
              }

              else -> {}
            }

            // Sends the APP_OPEN log once, using the stage id of the WebStageInfo just set.
            // Setting appOpenPending to null stops later stageInfo messages from sending it again.
            if (viewModel.appOpenPending == true) {
              val logger = CircleLogger.getInstance()
              val openStageId = classInterface.getWebStageInfo()?.getStageInfo()?.getStageId() ?: ""
              val data = SendData()
                .setTypeCustomAction("APP_OPEN")
                .setTo(Constants.LOG_DESTINATION)
                .addProps(LogProps(openStageId, viewModel.userId, 3))
              CircleLogger.getInstance().send(data, "${logger.baseUrl}${logger.logPath}")

              viewModel.appOpenPending = null
            }

          }

          "circleCreate" -> {
            // Example: a second message 1500 ms after the first, while circleLoading is still
            // true, is dropped. One at 3500 ms goes ahead even without setCircleLoadingFinish. The
            // one-second click guard in openCircleDetail applies on top of this.
            if(circleLoading && System.currentTimeMillis() - lastCircleTime < 3000) return
            circleLoading = true
            lastCircleTime = System.currentTimeMillis()

            val circleInfo = Gson().fromJson(payload,
              WebCircleInfo::class.java)
            handler.postDelayed({ openCircleDetail(circleInfo) }, 100)
          }

          "circle" -> {
            // This uses the same throttle as circleCreate, so the two types also block each other
            // within the 3000 ms window.
            if(circleLoading && System.currentTimeMillis() - lastCircleTime < 3000) return
            circleLoading = true
            lastCircleTime = System.currentTimeMillis()

            val circleInfo = Gson().fromJson(payload,
              WebCircleInfo::class.java)
            handler.postDelayed({ openCircleInfo(circleInfo) }, 100)
          }

          "scrollReloadToggle" -> {
            if (payload.has("enable")) {
              val enable = payload.get("enable").asBoolean
              handler.postDelayed({ setCircleFlag(enable) }, 100)
            }
          }

          "circleHistory" -> {
            if (payload.has("circleId")) {
              // roomId is optional. If it is missing, get returns null, the asString call throws,
              // the catch handles it and roomId stays null.
              val circleId = payload.get("circleId").asString
              var roomId: String? = null
              try {
                roomId = payload.get("roomId").asString
              } catch (e: Exception) {
              }

              handler.post {
                openCircleRoom(circleId, roomId)
              }
            }
          }

          "translate" -> {
            // The action field picks the operation. Only downStatus sends a reply to the page from
            // this branch.
            val item = Gson()
              .fromJson(payload.toString(), TranslateItem::class.java)
            if (item.getAction() == "check") {
              TranslateManager.getInstance().checkTranslate(item.getOriginText() ?: "") { languageCode, languageText ->
                item.setLanguageCode(languageCode)
                item.setLanguageText(languageText)
                item.setAction("translate")
                item.setTextList(null)
                item.setOriginText(null)
              }
            } else if(item.getAction() == "translate"){
              TranslateManager.getInstance().requestTranslateText(item.getId() ?: "", item.getOriginText() ?: "", item.getLanguageText()) {
              }
            } else if(item.getAction() == "translateList"){
              TranslateManager.getInstance().requestTranslateTextList(item.getId() ?: "", item.getLanguageText(), item.getTextList() ?: emptyList()) {
              }
            } else if(item.getAction() == "downStatus"){
              // Replies with the app state plus action "downloading" or "downloaded", depending on
              // the manager's current flag.
              val downloading = TranslateManager.getInstance().downloading

              val dataMap = makeAppStageData()
              dataMap.put("action", if(downloading) "downloading" else "downloaded")
              publishEvent(WebEventType.Translate, dataMap)
            } else if(item.getAction() == "removeLanguages"){
              TranslateManager.getInstance().removeLanguages()
            }
          }

          "externalLink" -> {
            // Hands the URL to whatever app handles ACTION_VIEW. An empty URL is ignored.
            if (payload.has("url")) {
              val url = payload.get("url").asString
              if(url.isNotEmpty()) {
                handler.post { openUrl(url) }
              }
            }
          }

          "internalLink" -> {
            if (payload.has("url")) {
              val url = payload.get("url").asString
              if(url.isNotEmpty()) {
                handler.post { openSchemeUrl(url) }
              }
            }
          }

          "beforeLogin" -> {
            // An empty redirectUrl is ignored. Otherwise openAppByPackage decides whether anything
            // opens.
            if (payload.has("redirectUrl")) {
              val redirectUrl = payload.get("redirectUrl").asString
              if(redirectUrl.isNotEmpty()) {
                handler.post { openAppByPackage(redirectUrl) }
              }
            }
          }

          "iap" -> {
            // A payload that fails to parse is only logged; no result is sent back to the page.
            try {
              val item =
                Gson().fromJson(payload.toString(), IAPItem::class.java)
              handler.post { purchaseIap(item) }
            } catch (e: Exception) {
              DisplayUtils.log("biling", "AppEventType.IAP.typeName $e")
            }
          }

          "showToast" -> {
            if (payload.has("text")) {
              val text = payload.get("text").asString
              if(!text.isNullOrEmpty()) {
                handler.post { handleText(text) }
              }
            }
          }

          "joinedSpace",
          "deleteSpace" -> {
            // stageId comes from the payload's stageInfo and is "" when that is absent.
            handler.post { sendSearchRefresh(type, stageId) }
          }

          "setShowCoachMark" -> {
            // This stores the flag that isBstage later returns to the page.
            if (payload.has("show")) {
              val show = payload.get("show").asBoolean
              context.getSharedPreferences(
                context.packageName,
                Context.MODE_PRIVATE
              ).edit().putBoolean("KEY_WEB_SHOW_COACH_MARK", show).commit()

            }
          }

          "updateStickerList" -> {
            handler.post { sendStickerUpdate() }
          }

          else -> {}
        }
      }
    }
  }

  /**
   * Returns a new mutable map so callers such as the downStatus branch and the downloading
   * listener can add an "action" key before publishing.
   */
  fun makeAppStageData(): HashMap<String, Any> {
    val hashMap = HashMap<String, Any>()

    val notificationManager = NotificationManagerWrapper(context).notificationManager
    val notificationsEnabled = notificationManager.areNotificationsEnabled()

    // 알림이 켜져 있어도 꺼진 채널이 하나라도 있으면 false
    hashMap.put("notification", if(notificationsEnabled) {
      // Example: notifications are enabled and there are two channels, one with importance NONE;
      // find returns that channel, so the value is false.
      notificationManager.notificationChannels.find { it.importance == NotificationManager.IMPORTANCE_NONE } == null
    } else false)

    // Nested under "appInfo". The notification id and event name fall back to "" when no bookmark
    // is set.
    val appHashMap = HashMap<String, Any>()
    appHashMap.put("deviceId", DisplayUtils.getDeviceId(context))
    appHashMap.put("platform", "android")
    appHashMap.put("appVersion", "15.15.0")
    appHashMap.put("bundleId", context.packageName)
    appHashMap.put("fontSize", DisplayUtils.getFontSize(context.resources.configuration))
    appHashMap.put("notificationId", bookMark?.getNotificationPushId() ?: "")
    appHashMap.put("notificationEventName", bookMark?.getNotificationEventType() ?: "")

    hashMap.put("appInfo", appHashMap)
    return hashMap
  }

  private fun closeEvent(payload: JsonObject) {
    // Only destination "home" also starts MainActivity with CLEAR_TOP. In every case the activity
    // then sets RESULT_OK and finishes.
    if (
      payload.has("destination")
      && payload.get("destination").asString == "home"
    ) {
      val intent = Intent(context, MainActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      context.startActivity(intent)
    }
    context.setResult(Activity.RESULT_OK)
    context.finish()
  }

  // 아래는 앱이 웹으로 명령을 내릴 때 사용하는 함수
  fun publishEvent(
    webEventType: WebEventType,
    payloadMap: Map<String, Any?>,
    delay: Long = 100
  ) {
    // Wraps the Gson output in the same type and payload envelope that appBstage reads. For
    // example, {"show":true} becomes { "type" : "<typeName>", "payload" : {"show":true} }. Posting
    // with a delay, 100 ms by default, lets any thread call this.
    val gson = Gson()
    val data = gson.toJson(payloadMap)
    val eventData =
      "{ \"type\" : \"${webEventType.typeName}\", \"payload\" : $data }"
    DisplayUtils.log("publishEvent = $eventData", "max")

    handler.postDelayed({ evaluateEvent(eventData) }, delay)
  }

  fun publishEvent2(
    webEventType: WebEventType,
    payloadMap: Map<String, Any?>
  ) {
    // First redefines window.bstage.emit2 in the page as a function that writes the received
    // string to the console. The envelope is then passed to it through evaluateEvent2 after 100
    // ms.
    webView.loadUrl(
      "javascript:(function() {\n" +
          "        window.bstage.emit2 = function(token) {\n" +
          "console.log('tt1:'+token);console.log('tt2:'+JSON.parse(token));           console.log('tt3:'+JSON.stringify(JSON.parse(token)));        }\n" +
          "    })()"
    )

    val gson = Gson()
    val data = gson.toJson(payloadMap)
    val eventData =
      "{ \"type\" : \"${webEventType.typeName}\", \"payload\" : $data }"
    DisplayUtils.log("publishEvent = $eventData", "max")
    handler.postDelayed({ evaluateEvent2(eventData) }, 100)
  }

  fun sendResultIAP(item: IAPItem) {
    // responseErrorType is added only when the response is not true, and a null response counts as
    // not true. A missing error type is set on the item itself. Example: response false with no
    // error type gives the item "IAP_ERROR_UNKNOWN", and five keys are sent.
    val payloadMap: MutableMap<String, Any?> = HashMap()

    payloadMap.put("recurring", item.getRecurring())
    payloadMap.put("iapProductId", item.getIapProductId())
    payloadMap.put("orderNumber", item.getOrderNumber())
    payloadMap.put("response", item.getResponse())
    if (item.getResponse() != true) {
      if (item.getResponseErrorType() == null) {
        item.setResponseErrorType("IAP_ERROR_UNKNOWN")
      }
      payloadMap.put("responseErrorType", item.getResponseErrorType())
    }

    DisplayUtils.log(
      "publishEvent.sendResultIAP=> ${item.getResponse()} || ${item.getIapProductId()}, ${item.getOrderNumber()}, ${item.getRecurring()} | ${item.getResponseErrorType()}",
      "biling"
    )
    publishEvent(WebEventType.IAP, payloadMap)
  }

  // 메인 스레드에서 자바스크립트 함수를 실행
  private fun evaluateEvent(jsonData: String) {
    // The JSON is placed inside a single-quoted JavaScript string literal, so the page receives a
    // string rather than an object. The result callback is ignored.
    webView.evaluateJavascript(
      "window.bstage.emit('$jsonData')"
    ) { }
  }

  private fun setTranslateDownloadingListener() {
    // Publishes "downloaded" only when the flag turns false. True values are ignored, so the page
    // sees an ongoing download only by asking with downStatus.
    TranslateManager.getInstance().downloadingListener = {
      if(it == false) {
        DisplayUtils.log("다운로드 상태...$it ", "max")
        val dataMap = makeAppStageData()
        dataMap.put("action", "downloaded")
        publishEvent(WebEventType.Translate, dataMap)
      }
    }
  }

  private fun evaluateEvent2(jsonData: String) {
    webView.evaluateJavascript(
      "window.bstage.emit2('$jsonData')"
    ) { }
  }

  private fun shareText(payload: JsonObject) {
    val url = if (payload.has("url")) {
      payload.get("url").asString
    } else {
      null
    }
    val newUrl = if (url != null &&
      !url.startsWith("http")
    ) {
      "https://$url"
    } else {
      url
    }
    val title = if (payload.has("title")) {
      payload.get("title").asString
    } else {
      null
    }
    val text = if (payload.has("text")) {
      payload.get("text").asString
    } else {
      null
    }
    var shareText = title.orEmpty()
    if (!TextUtils.isEmpty(text)) {
      shareText += "\n$text"
    }
    if (newUrl != null) shareText += "\n$newUrl"
    DisplayUtils.log("shareText = $shareText", "max")
    classInterface.share(shareText.removePrefix("\n"))
  }

  private fun openDataOrUrl(url: String, contentType: String, type: String) {
    // Data URLs are saved directly. Any other URL is downloaded with an extension derived from its
    // content type.
    if (url.startsWith("data:")) {
      classInterface.saveDataUrl(url)
    } else {
      classInterface.downloadFile(
        url,
        classInterface.getExtension(contentType),
        contentType,
        type
      )
    }
  }

  private fun openUrl(url: String) {
    // NEW_TASK is added because the URL may open in another app's activity.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    })
  }

  private fun openSchemeUrl(url: String) {
    Intent(Intent.ACTION_VIEW).apply {
      // The stage id comes from the stage view item. While that item is null, the template inserts
      // the text "null". The page URL is encoded so it survives as a single query value.
      data = Uri.parse("${context.getString(R.string.scheme_name)}://home?stageId=${stageInfo?.getStageId()}&url=${Uri.encode(url)}")
      context.startActivity(this)
    }
  }

  private fun openAppByPackage(packageUrl: String) {
    try {
      val packageManager = context.packageManager
      val packageName = "world.mnetplus"

      // getPackageInfo throws when the package is not installed. The catch below then only logs,
      // and no intent is started.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(
          packageName,
          PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
        )
      } else {
        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
      }

      Intent(Intent.ACTION_VIEW).apply {
        val url = AppConstants.APP_LINK
        // The last four characters of APP_LINK are replaced by the value from the page.
        data = Uri.parse(url.substring(0, url.length - 4) + packageUrl)
        context.startActivity(this)
      }
    } catch (e: Exception) {
      DisplayUtils.log("packageManager error $e", "max")
    }
  }

  private fun joinRoom() {
    // An empty circle id and a null room id are passed on when no bookmark is set.
    openCircleRoom(
      bookMark?.getCircleId() ?: "",
      bookMark?.getRoomId()
    )
  }

  private fun refreshPage() {
    // Loads the host's current URL again. reloadPage below does the same.
    classInterface.loadUrl(classInterface.getCurrentUrl())
  }

  private fun reloadPage() {
    classInterface.loadUrl(classInterface.getCurrentUrl())
  }

  private fun openRoomInfo() {
    // The bookmark's room id is sent as the id of a WebCircleInfo that has no other fields set.
    if (checkRoomAndHistoryClickTime()) classInterface.openCircleInfo(
      WebCircleInfo(
        id = bookMark?.getRoomId()
      )
    )
  }

  private fun setCircleFlag(enable: Boolean) {
    classInterface.setScrollReloadEnabled(enable)
  }

  private fun openCircleInfo(circleInfo: WebCircleInfo) {
    if (checkRoomAndHistoryClickTime()) classInterface.openCircleInfo(
      circleInfo
    )
  }

  /**
   * Clearing the flag lets the next circle or circleCreate message through at once instead of
   * waiting out the 3000 ms window.
   */
  fun setCircleLoadingFinish() {
    circleLoading = false
    lastCircleTime = -1
  }

  private fun openCircleDetail(response: WebCircleInfo) {
    if (checkRoomAndHistoryClickTime()) classInterface.openCircle(
      response
    )
  }

  private fun openCircleRoom(circleId: String, roomId: String?) {
    if (checkRoomAndHistoryClickTime()) classInterface.openCircleRoom(
      circleId,
      roomId
    )
  }

  private fun openCircleList() {
    // An empty WebCircleInfo is passed to openCircle. This is the list case used by the AddStream
    // pending action.
    if (checkRoomAndHistoryClickTime()) classInterface.openCircle(
      WebCircleInfo()
    )
  }

  fun checkRoomAndHistoryClickTime(): Boolean {
    // A rejected call still moves lastClickTime, so steady repeats keep failing. Example: calls at
    // 0 (accepted once uptime is over a second), 600 and 1200 ms are rejected after the first, and
    // 2300 ms is accepted.
    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
      lastClickTime = SystemClock.elapsedRealtime()
      return false
    }
    lastClickTime = SystemClock.elapsedRealtime()

    return true
  }

  private fun purchaseIap(item: IAPItem) {
    classInterface.purchase(item)
  }

  private fun handleText(text: String) {
    classInterface.showToast(text)
  }

  private fun sendSearchRefresh(type: String, stageId: String) {
    Intent("bstage.browser.ACTION_RESENT_SEARCH_REFRESH").apply {
      // Only deleteSpace attaches the stage id. joinedSpace sends the broadcast with no extra.
      if (type == "deleteSpace") {
        putExtra("deleteSpaceId", stageId)
      }
      LocalBroadcaster.getInstance(context).sendBroadcast(this)
    }
  }

  private fun sendStickerUpdate() {
    Intent("bstage.browser.ACTION_STICKER_UPDATE").apply {
      LocalBroadcaster.getInstance(context).sendBroadcast(this)
    }
  }

  /**
   * Returns its argument so callers can set the item and use it in one expression. The stageInfo
   * setter below works the same way.
   */
  fun setBookMarkViewItem(bookmarkItem: BookMarkViewItem?): BookMarkViewItem? {
    bookMark = bookmarkItem
    return bookmarkItem
  }

  fun setStageInfoViewItem(stageInfoItem: StageInfoViewItem?): StageInfoViewItem? {
    stageInfo = stageInfoItem
    return stageInfoItem
  }

  private fun handlePayload(payload: JsonObject) {
    // Forwards the raw payload JSON unchanged to the host's logger.
    classInterface.sendLog(payload.toString())
  }
}
