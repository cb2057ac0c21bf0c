/*
 * Holds one translation request together with what the app adds to it. The id has a getter only
 * and the other fields can be rewritten. languageCode has a setter but no getter, so nothing in
 * this class reads it back.
 */
package com.elrivan.bstage.browser.ui.webview.model;

import androidx.annotation.Keep;

import java.util.List;

/** A translation request from the page (`translate`): what to do, the text(s), and the language found. */
@Keep
public class TranslateItem {
    private String id;
    private String action;
    private String originText;
    private String languageCode;
    private String languageText;
    /**
     * A list of texts kept next to the single originText; like the other fields it stays null
     * until something sets it.
     */
    private List<String> textList;

    public String getId() { return id; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getOriginText() { return originText; }
    public void setOriginText(String originText) { this.originText = originText; }
    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
    public String getLanguageText() { return languageText; }
    public void setLanguageText(String languageText) { this.languageText = languageText; }
    public List<String> getTextList() { return textList; }
    public void setTextList(List<String> textList) { this.textList = textList; }
}
