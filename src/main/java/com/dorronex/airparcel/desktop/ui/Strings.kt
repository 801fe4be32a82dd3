package com.dorronex.airparcel.desktop.ui

// UI strings.
data class Strings(
    val appName: String = "Air Parcel",
    val signInTagline: String,
    val signInWithGoogle: String,
    val signInBrowserHint: String,
    val signOut: String,

    val actionRefresh: String,
    val actionSend: String,
    val actionUpdate: String,
    val actionReceive: String,
    val actionDelete: String,
    val actionDeleteAll: String,
    val actionCopy: String,
    val actionShare: String,
    val actionMore: String,
    val actionEdit: String,
    val actionBack: String,

    val sendTypeFile: String,
    val sendTypeText: String,

    val textParcelTitle: String,
    val textEditorPlaceholder: String,

    val boxEmpty: String,

    val deleteFileTitle: String,
    val deleteFileMessage: (String) -> String,
    val deleteTextMessage: (String) -> String,
    val deleteAllTitle: String,
    val deleteAllMessage: String,
    val deleteAllTextMessage: String,
    val deleteConfirm: String,
    val cancel: String,

    val savedTitle: String,
    val deleteAfterSaveMessage: (String) -> String,
    val keep: String,

    val busySigningIn: String,
    val busySending: String,
    val busyUpdating: String,
    val busyReceiving: String,
    val busyDeleting: String,
    val busyDeletingAll: String,

    val msgSaved: String,
    val msgAllDeleted: String,
    val msgSendCancelled: String,
    val msgCopied: String,
    val msgError: (String) -> String,
    val msgSentSingle: String,
    val msgSentMultiple: (Int) -> String,
    val msgUpdated: String,

    val sendDialogTitle: String,
    val saveDialogTitle: String,

    val dropToSend: String,
    val msgNewFileSingle: (String) -> String,
    val msgNewFilesMultiple: (Int) -> String,
    val msgTextUpdated: String,
    val msgTextsUpdated: (Int) -> String,
)
