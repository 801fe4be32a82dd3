/*
 * Holds English and Japanese text for every label, dialog and status message as two Strings
 * instances, and exposes one of them as L, chosen from the JVM default locale. Fixed labels are
 * plain strings. Messages that embed a file name or a count are lambdas that build the text on
 * each call. The JvmName annotation sets the Java class name of these top-level declarations to
 * StringsKt.
 */
@file:JvmName("StringsKt")

package com.dorronex.airparcel.desktop.ui

import java.util.Locale

/**
 * English set, also used for every locale whose language is not "ja". Lambdas fill in their
 * argument, so msgSentMultiple(3) gives "Sent 3 files" and msgError("timeout") gives "Error:
 * timeout". Values such as boxEmpty and deleteFileMessage contain \n line breaks, so they span
 * several lines when shown as is.
 */
private val En: Strings = Strings(
    signInTagline = "Move files between your devices in a snap",
    signInWithGoogle = "Sign in with Google",
    signInBrowserHint = "Your browser will open to complete sign-in",
    signOut = "Sign out",
    actionRefresh = "Refresh",
    actionSend = "Send",
    actionUpdate = "Update",
    actionReceive = "Receive",
    actionDelete = "Delete",
    actionDeleteAll = "Delete all",
    actionCopy = "Copy",
    actionShare = "Share",
    actionMore = "More",
    actionEdit = "Edit",
    actionBack = "Back",
    sendTypeFile = "File",
    sendTypeText = "Text",
    textParcelTitle = "Text",
    textEditorPlaceholder = "Enter text",
    boxEmpty = "No files yet.\nClick \"Send\" or drag & drop files here\nto share them with your devices.",
    deleteFileTitle = "Delete shared file",
    deleteFileMessage = { name -> "Delete \"$name\"?\n(The original file used when sending will not be deleted.)" },
    deleteTextMessage = { name -> "Delete \"$name\"?" },
    deleteAllTitle = "Delete all",
    deleteAllMessage = "This will delete all files. Are you sure?\n(The original file used when sending will not be deleted.)",
    deleteAllTextMessage = "This will delete all items. Are you sure?",
    deleteConfirm = "Delete",
    cancel = "Cancel",
    savedTitle = "Saved",
    deleteAfterSaveMessage = { name -> "Delete \"$name\" from the list?\n(Your saved copy and the original file used when sending will not be deleted.)" },
    keep = "Keep",
    busySigningIn = "Signing in…",
    busySending = "Sending…",
    busyUpdating = "Updating…",
    busyReceiving = "Receiving…",
    busyDeleting = "Deleting…",
    busyDeletingAll = "Deleting all…",
    msgSaved = "Saved",
    msgAllDeleted = "All files deleted",
    msgSendCancelled = "Sending cancelled",
    msgCopied = "Copied",
    msgError = { m -> "Error: $m" },
    msgSentSingle = "Sent",
    msgSentMultiple = { n -> "Sent $n files" },
    msgUpdated = "Updated",
    sendDialogTitle = "Choose files to send",
    saveDialogTitle = "Save file",
    dropToSend = "Drop files to send",
    msgNewFileSingle = { n -> "New file arrived: $n" },
    msgNewFilesMultiple = { c -> "$c new files arrived" },
    msgTextUpdated = "Text has been updated",
    msgTextsUpdated = { c -> "$c texts have been updated" }
)

/**
 * Japanese set with the same fields as En. Counted messages put the number before 件 with a space,
 * so msgSentMultiple(3) gives "3 件送りました". Embedded names use 「」 brackets instead of ASCII quotes.
 * actionRefresh and actionUpdate share the same text here, and so do msgSaved and savedTitle.
 */
private val Ja: Strings = Strings(
    signInTagline = "端末間でファイルをサッと受け渡し",
    signInWithGoogle = "Google アカウントでサインイン",
    signInBrowserHint = "ブラウザが開いてサインインを完了します",
    signOut = "サインアウト",
    actionRefresh = "更新",
    actionSend = "送る",
    actionUpdate = "更新",
    actionReceive = "受け取る",
    actionDelete = "削除",
    actionDeleteAll = "全削除",
    actionCopy = "コピー",
    actionShare = "共有",
    actionMore = "その他",
    actionEdit = "編集",
    actionBack = "戻る",
    sendTypeFile = "ファイル",
    sendTypeText = "テキスト",
    textParcelTitle = "テキスト",
    textEditorPlaceholder = "テキストを入力",
    boxEmpty = "ファイルはありません。\n「送る」ボタンか、ここにファイルをドラッグ＆ドロップすると\n他の端末にファイルを送れます。",
    deleteFileTitle = "共有ファイルを削除",
    deleteFileMessage = { name -> "「$name」を削除しますか？\n（送信時に使用した元ファイルは削除されません）" },
    deleteTextMessage = { name -> "「$name」を削除しますか？" },
    deleteAllTitle = "すべて削除",
    deleteAllMessage = "すべてのファイルを削除します。よろしいですか？\n（送信時に使用した元ファイルは削除されません）",
    deleteAllTextMessage = "すべて削除します。よろしいですか？",
    deleteConfirm = "削除する",
    cancel = "キャンセル",
    savedTitle = "保存しました",
    deleteAfterSaveMessage = { name -> "「$name」を一覧から削除しますか？\n（保存したファイルや送信時の元ファイルは削除されません）" },
    keep = "残す",
    busySigningIn = "サインイン中…",
    busySending = "送信中…",
    busyUpdating = "更新中…",
    busyReceiving = "受け取り中…",
    busyDeleting = "削除中…",
    busyDeletingAll = "全削除中…",
    msgSaved = "保存しました",
    msgAllDeleted = "すべて削除しました",
    msgSendCancelled = "送信をキャンセルしました",
    msgCopied = "コピーしました",
    msgError = { m -> "エラー: $m" },
    msgSentSingle = "送りました",
    msgSentMultiple = { n -> "$n 件送りました" },
    msgUpdated = "更新しました",
    sendDialogTitle = "送るファイルを選択",
    saveDialogTitle = "ファイルを保存",
    dropToSend = "ドロップして送信",
    msgNewFileSingle = { n -> "「$n」が届きました" },
    msgNewFilesMultiple = { c -> "$c 件の新しいファイルが届きました" },
    msgTextUpdated = "テキストが更新されました",
    msgTextsUpdated = { c -> "$c 件のテキストが更新されました" }
)

/**
 * The choice is made once, when this file's class is initialised, so a later change to the default
 * locale does not switch L. Only the language part is compared: a ja_JP default gives "ja" and
 * selects Ja. Any other language, such as en_US or fr_FR, selects En.
 */
val L: Strings = if (Locale.getDefault().language.equals("ja")) Ja else En
