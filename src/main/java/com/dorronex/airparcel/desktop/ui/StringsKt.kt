@file:JvmName("StringsKt")

package com.dorronex.airparcel.desktop.ui

import java.util.Locale

/**
 * English is the fallback for every language except Japanese. Texts with \n are shown across
 * several lines.
 */
private val En: Strings = Strings(
    micro = "Move files between your devices in a snap",
    signIn = "Sign in with Google",
    startOAuth = "Your browser will open to complete sign-in",
    signOut = "Sign out",
    refresh = "Refresh",
    sendLabel = "Send",
    updateLabel = "Update",
    receiveLabel = "Receive",
    deleteLabel = "Delete",
    deleteAll = "Delete all",
    copyLabel = "Copy",
    shareLabel = "Share",
    more = "More",
    edit = "Edit",
    back = "Back",
    typeFile = "File",
    typeText = "Text",
    text = "Text",
    textPlaceholder = "Enter text",
    emptyHint = "No files yet.\nClick \"Send\" or drag & drop files here\nto share them with your devices.",
    deleteSharedTitle = "Delete shared file",
    deleteMsg = { name -> "Delete \"$name\"?\n(The original file used when sending will not be deleted.)" },
    deleteTitle = { name -> "Delete \"$name\"?" },
    deleteAllTitle = "Delete all",
    deleteAllMsgFiles = "This will delete all files. Are you sure?\n(The original file used when sending will not be deleted.)",
    deleteAllMsgTexts = "This will delete all items. Are you sure?",
    deleteConfirm = "Delete",
    cancel = "Cancel",
    saved = "Saved",
    localDeleteMsg = { name -> "Delete \"$name\" from the list?\n(Your saved copy and the original file used when sending will not be deleted.)" },
    localDeleteKeep = "Keep",
    signingIn = "Signing in…",
    sending = "Sending…",
    updating = "Updating…",
    receiving = "Receiving…",
    deleting = "Deleting…",
    deletingAll = "Deleting all…",
    toastSaved = "Saved",
    deletedAll = "All files deleted",
    sendCanceled = "Sending cancelled",
    copied = "Copied",
    errorFmt = { m -> "Error: $m" },
    toastSentSingle = "Sent",
    toastSentN = { n -> "Sent $n files" },
    toastUpdated = "Updated",
    pickMultiTitle = "Choose files to send",
    pickSaveTitle = "Save file",
    dragHint = "Drop files to send",
    appNewFile = { n -> "New file arrived: $n" },
    appNewNFiles = { c -> "$c new files arrived" },
    appTextUpdated = "Text has been updated",
    appTextsUpdated = { c -> "$c texts have been updated" }
)

/**
 * Japanese texts must cover the same fields as En. Each formatter lambda must keep the same
 * argument meaning (name, count or message).
 */
private val Ja: Strings = Strings(
    micro = "端末間でファイルをサッと受け渡し",
    signIn = "Google アカウントでサインイン",
    startOAuth = "ブラウザが開いてサインインを完了します",
    signOut = "サインアウト",
    refresh = "更新",
    sendLabel = "送る",
    updateLabel = "更新",
    receiveLabel = "受け取る",
    deleteLabel = "削除",
    deleteAll = "全削除",
    copyLabel = "コピー",
    shareLabel = "共有",
    more = "その他",
    edit = "編集",
    back = "戻る",
    typeFile = "ファイル",
    typeText = "テキスト",
    text = "テキスト",
    textPlaceholder = "テキストを入力",
    emptyHint = "ファイルはありません。\n「送る」ボタンか、ここにファイルをドラッグ＆ドロップすると\n他の端末にファイルを送れます。",
    deleteSharedTitle = "共有ファイルを削除",
    deleteMsg = { name -> "「$name」を削除しますか？\n（送信時に使用した元ファイルは削除されません）" },
    deleteTitle = { name -> "「$name」を削除しますか？" },
    deleteAllTitle = "すべて削除",
    deleteAllMsgFiles = "すべてのファイルを削除します。よろしいですか？\n（送信時に使用した元ファイルは削除されません）",
    deleteAllMsgTexts = "すべて削除します。よろしいですか？",
    deleteConfirm = "削除する",
    cancel = "キャンセル",
    saved = "保存しました",
    localDeleteMsg = { name -> "「$name」を一覧から削除しますか？\n（保存したファイルや送信時の元ファイルは削除されません）" },
    localDeleteKeep = "残す",
    signingIn = "サインイン中…",
    sending = "送信中…",
    updating = "更新中…",
    receiving = "受け取り中…",
    deleting = "削除中…",
    deletingAll = "全削除中…",
    toastSaved = "保存しました",
    deletedAll = "すべて削除しました",
    sendCanceled = "送信をキャンセルしました",
    copied = "コピーしました",
    errorFmt = { m -> "エラー: $m" },
    toastSentSingle = "送りました",
    toastSentN = { n -> "$n 件送りました" },
    toastUpdated = "更新しました",
    pickMultiTitle = "送るファイルを選択",
    pickSaveTitle = "ファイルを保存",
    dragHint = "ドロップして送信",
    appNewFile = { n -> "「$n」が届きました" },
    appNewNFiles = { c -> "$c 件の新しいファイルが届きました" },
    appTextUpdated = "テキストが更新されました",
    appTextsUpdated = { c -> "$c 件のテキストが更新されました" }
)

/**
 * Chosen once, when this file's properties are first initialised, from the JVM default locale. A
 * later locale change has no effect. Only the language code is compared, so ja_JP also gets
 * Japanese. This must stay below En and Ja: top-level properties initialise in file order, and an
 * earlier reference would see null.
 */
val L: Strings = if (Locale.getDefault().language.equals("ja")) Ja else En
