/*
 * Renders one text parcel as either an editor or a read-only viewer, driven by
 * TextParcelScreenState, and reports every user action through the callbacks it is given. A local
 * TextFieldValue holds the text and caret, and it is resynced from state.text unless an existing
 * file is being edited. In view mode, linkSpans finds URLs and e-mail addresses.
 * annotatedTextWithLinks styles them, and hrefAt maps a tap position through the Text layout to a
 * link target. Taps reach the viewer through viewTextGestures, which runs awaitTextGesture once
 * per gesture to separate single taps, which open links, from double taps, which start editing.
 * Delete goes through a confirmation dialog before onDelete is called.
 */
package com.dorronex.airparcel.desktop.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextParcelScreen(
    state: TextParcelScreenState,
    onSend: (String) -> Unit,
    onCopy: () -> Unit,
    onShare: (String) -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onClose: () -> Unit
) {
    // Remembered without a key, so the editor's text and selection survive recomposition, and the
    // caret starts at the end of the initial text.
    var textFieldValue by remember { mutableStateOf(state.text.toEditorValue()) }
    val text = textFieldValue.text
    // Outside editing, or while editing text that has no fileId yet, an incoming state.text
    // replaces the local value with the caret at the end. While editing an existing file, local
    // edits win over any change in state.text. For example, if the viewer shows "a" and state.text
    // becomes "bc", the editor value becomes "bc" with the caret at 2.
    LaunchedEffect(state.text, state.isEditing, state.fileId) {
        if ((!state.isEditing || state.fileId == null) && textFieldValue.text != state.text) {
            textFieldValue = state.text.toEditorValue()
        }
    }
    var menuExpanded by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Back cancels an edit of an existing file. In every other case, including unsent new text, it
    // closes the screen. It is rebuilt whenever state or either callback changes, so it never acts
    // on stale flags.
    val onBack = remember(state, onCancelEdit, onClose) {
        {
            if (state.isEditing && state.fileId != null) {
                onCancelEdit()
            } else {
                onClose()
            }
        }
    }
    val focusRequester = remember { FocusRequester() }

    // Reruns when editing starts or loading finishes. The first frame wait lets the TextField,
    // which exists only in edit mode, be composed with the requester attached before requestFocus.
    // The caret is moved to the end both before and one frame after focusing, so the field ends up
    // with the caret at the end once it has focus.
    LaunchedEffect(state.isEditing, state.isLoading) {
        if (state.isEditing && !state.isLoading) {
            withFrameNanos { }
            textFieldValue = textFieldValue.copy(selection = TextRange(textFieldValue.text.length))
            focusRequester.requestFocus()
            withFrameNanos { }
            textFieldValue = textFieldValue.copy(selection = TextRange(textFieldValue.text.length))
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val title = text.lineSequence()
                        .map { it.trim() }
                        .firstOrNull { it.isNotEmpty() }
                        ?: L.textParcelTitle
                    Text(
                        text = title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, L.actionBack)
                    }
                },
                actions = {
                    if (state.isEditing) {
                        // The button sends the current editor text, not state.text. It is disabled
                        // for blank text or while loading, and its label depends only on whether a
                        // fileId exists yet.
                        TextButton(
                            onClick = { onSend(text) },
                            enabled = text.isNotBlank() && !state.isLoading
                        ) {
                            Text(if (state.fileId == null) L.actionSend else L.actionUpdate)
                        }
                    } else {
                        // In view mode every action is disabled while loading.
                        IconButton(
                            onClick = onEdit,
                            enabled = !state.isLoading
                        ) {
                            Icon(Icons.Default.Edit, L.actionEdit)
                        }
                        Box {
                            IconButton(
                                onClick = { menuExpanded = true },
                                enabled = !state.isLoading
                            ) {
                                Icon(Icons.Default.MoreVert, L.actionMore)
                            }
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false }
                            ) {
                                // onCopy receives no text from this screen. The item is only
                                // enabled when the shown text is non-empty.
                                DropdownMenuItem(
                                    text = { Text(L.actionCopy) },
                                    onClick = {
                                        menuExpanded = false
                                        onCopy()
                                    },
                                    leadingIcon = { Icon(Icons.Default.ContentCopy, null) },
                                    enabled = text.isNotEmpty()
                                )
                                DropdownMenuItem(
                                    text = { Text(L.actionShare) },
                                    onClick = {
                                        menuExpanded = false
                                        onShare(text)
                                    },
                                    leadingIcon = { Icon(Icons.Default.Share, null) },
                                    enabled = text.isNotEmpty()
                                )
                                // Delete needs a fileId, and it only opens the confirmation
                                // dialog.
                                DropdownMenuItem(
                                    text = { Text(L.actionDelete) },
                                    onClick = {
                                        menuExpanded = false
                                        showDeleteDialog = true
                                    },
                                    leadingIcon = { Icon(Icons.Default.Delete, null) },
                                    enabled = state.fileId != null
                                )
                            }
                        }
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // isEditing alone picks the editor or the viewer, and both read the same local text.
            if (state.isEditing) {
                TextField(
                    value = textFieldValue,
                    onValueChange = { textFieldValue = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(focusRequester),
                    placeholder = { Text(L.textEditorPlaceholder) },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent
                    )
                )
            } else {
                // View mode: links are styled and open on tap.
                val linkStyle = SpanStyle(
                    color = MaterialTheme.colorScheme.primary,
                    textDecoration = TextDecoration.Underline
                )
                val uriHandler = LocalUriHandler.current
                // Spans are recomputed only when the text changes. They are used for hit-testing,
                // while annotatedTextWithLinks builds its own list from the same text, so both
                // agree on offsets.
                val spans = remember(text) { linkSpans(text) }
                // The layout is null until the first layout pass, and hrefAt returns null for
                // every tap until then.
                var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
                // The text area is at least as tall as the visible box.
                @Suppress("BoxWithConstraintsScope")
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    // The gesture modifier comes after the padding, so tap positions are in the
                    // same coordinate space as the Text layout, which hrefAt relies on. Taps below
                    // the last line still reach the gesture handler, so a double tap there also
                    // starts editing.
                    SelectionContainer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = maxHeight)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                            // Tap opens a link, double-tap starts editing.
                            .viewTextGestures(
                                enabled = !state.isLoading,
                                onDoubleTap = onEdit,
                                onSingleTap = { pos ->
                                    hrefAt(spans, textLayout, pos)?.let(uriHandler::openUri)
                                }
                            )
                    ) {
                        // The annotated string has exactly the characters of text, so layout
                        // offsets line up with span offsets.
                        Text(
                            text = annotatedTextWithLinks(text, linkStyle),
                            modifier = Modifier.fillMaxWidth(),
                            onTextLayout = { textLayout = it },
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
        }
    }

    // The dialog names the item by its first non-blank trimmed line, the same rule used for the
    // title.
    if (showDeleteDialog) {
        val itemName = text.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: L.textParcelTitle
        // Confirming hides the dialog before calling onDelete, and dismissing or cancelling only
        // hides it.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        onDelete()
                    }
                ) {
                    Text(L.actionDelete)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(L.cancel)
                }
            },
            title = { Text(L.deleteFileTitle) },
            text = { Text(L.deleteTextMessage(itemName)) }
        )
    }
}

/**
 * Tap handler for view-mode text: a single tap reports its position to
 * [onSingleTap], a double tap calls [onDoubleTap]. Does nothing when not [enabled].
 */
@Composable
private fun Modifier.viewTextGestures(
    enabled: Boolean,
    onDoubleTap: () -> Unit,
    onSingleTap: (Offset) -> Unit
): Modifier {
    // The pointerInput block is keyed only on enabled, so these holders let it call the newest
    // callbacks without restarting the gesture coroutine on every recomposition.
    val latestDoubleTap = rememberUpdatedState(onDoubleTap)
    val latestSingleTap = rememberUpdatedState(onSingleTap)
    // Toggling enabled restarts the block, and a disabled block returns at once, so no taps are
    // handled.
    return pointerInput(enabled) {
        if (!enabled) return@pointerInput
        // Each gesture waits for the first release before looking for a second press, so a
        // single tap fires at once, at its own position.
        awaitEachGesture { awaitTextGesture(latestSingleTap, latestDoubleTap) }
    }
}

/**
 * The caret goes at the end, so "abc" becomes selection TextRange(3).
 */
private fun String.toEditorValue(): TextFieldValue =
    TextFieldValue(
        text = this,
        selection = TextRange(length)
    )

private fun hrefAt(spans: List<LinkSpan>, layout: TextLayoutResult?, pos: Offset): String? =
    if (layout == null || layout.layoutInput.text.isEmpty() || spans.isEmpty()) {
        null
    } else when {
        // getOffsetForPosition returns the nearest offset even for points above, below or beside
        // the text. These four bounds checks keep taps in empty space, such as right of a line
        // ending in a link, from opening that link.
        pos.y < layout.getLineTop(0) -> null
        pos.y > layout.getLineBottom(layout.lineCount - 1) -> null
        pos.x < layout.getLineLeft(layout.getLineForVerticalPosition(pos.y)) -> null
        pos.x > layout.getLineRight(layout.getLineForVerticalPosition(pos.y)) -> null
        else -> {
            // A tap past the last character can map to text.length. The clamp turns that into the
            // last index, for example 11 for a 12-character text, so it is tested against spans
            // that end at the text end.
            val offset = layout.getOffsetForPosition(pos)
                .coerceIn(0, (layout.layoutInput.text.length - 1).coerceAtLeast(0))
            spans.firstOrNull { offset < it.end && it.start <= offset }?.href
        }
    }

private val URL_REGEX = Regex("(?i)(https?://[^\\s<>]+|www\\.[^\\s<>]+)")

// Bounded quantifiers: local part of 1-256 chars, first domain label up to 65 chars,
// each further label up to 26 chars.
private val EMAIL_REGEX = Regex(
    "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(?:\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
)
private val TRAILING_URL_PUNCTUATION = setOf('.', ',', ';', ':', '!', '?', ')', ']', '。', '、')

/**
 * start is inclusive and end exclusive in the source text, raw is the trimmed matched text shown
 * to the user, and href is the target opened on tap.
 */
private data class LinkSpan(
    val start: Int,
    val end: Int,
    val href: String,
    val raw: String
)

fun annotatedTextWithLinks(text: String, linkStyle: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        var last = 0
        for (span in linkSpans(text)) {
            if (span.start < last) continue
            if (span.start > last) append(text.substring(last, span.start))
            withStyle(linkStyle) { append(span.raw) }
            last = span.end
        }
        if (last < text.length) append(text.substring(last))
    }

/**
 * URL matches are collected before e-mail matches, and both are trimmed of trailing punctuation.
 * The list is then sorted stably by start, so overlapping URL and e-mail spans can both be
 * present, and at equal starts the URL comes first.
 */
private fun linkSpans(text: String): List<LinkSpan> =
    buildList {
        for (match in URL_REGEX.findAll(text)) {
            val raw = match.value.trimEnd { it in TRAILING_URL_PUNCTUATION }
            if (raw.isNotEmpty()) {
                val href = if (raw.startsWith("http", ignoreCase = true)) raw else "https://$raw"
                add(LinkSpan(match.range.first, match.range.first + raw.length, href, raw))
            }
        }
        // The end is start plus the trimmed length, so stripped punctuation stays outside the
        // link.
        for (match in EMAIL_REGEX.findAll(text)) {
            val raw = match.value.trimEnd { it in TRAILING_URL_PUNCTUATION }
            if (raw.isNotEmpty()) {
                add(LinkSpan(match.range.first, match.range.first + raw.length, "mailto:$raw", raw))
            }
        }
    }.sortedBy { it.start }

/**
 * Resolves one tap or double tap per call; long presses and drags end it with no callback.
 * A [firstDown] already read, such as a second press that did not make a double tap, starts it.
 */
private suspend fun AwaitPointerEventScope.awaitTextGesture(
    latestSingleTap: State<(Offset) -> Unit>,
    latestDoubleTap: State<() -> Unit>,
    firstDown: PointerInputChange? = null,
) {
    // Without a carried-over press, it waits for a new one in the Final pass and ignores
    // consumption, so presses already used by text selection still count as taps.
    val down = firstDown ?: awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
    val touchSlop = viewConfiguration.touchSlop
    val downPosition = down.position
    val downTime = down.uptimeMillis
    // A handed-over press that is already released counts as its own first release, which skips
    // the wait loop.
    var firstUp: PointerInputChange? = down.takeIf { !it.pressed }

    // The gesture ends with no callback if its pointer disappears or moves beyond touch slop from
    // the press, as in a drag.
    while (firstUp == null) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if ((change.position - downPosition).getDistance() > touchSlop) return
        if (!change.pressed) firstUp = change
    }

    // A press held at least the long-press timeout ends with no callback.
    if (firstUp.uptimeMillis - downTime >= viewConfiguration.longPressTimeoutMillis) return
    // The next press is read in the Initial pass, before the selection container sees it, so it
    // can be consumed if it forms a double tap.
    val secondDown = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) {
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    }
    // A double tap needs a second press no sooner than the minimum time after the first release
    // and within twice the slop of the first press. If touchSlop is 8, a press 15 px away
    // qualifies and one 17 px away does not.
    val validDoubleTap = secondDown != null &&
        secondDown.uptimeMillis - firstUp.uptimeMillis >= viewConfiguration.doubleTapMinTimeMillis &&
        (secondDown.position - downPosition).getDistance() <= touchSlop * 2
    if (!validDoubleTap) {
        // A single tap is reported at the first press position only after the double-tap window
        // closes or a non-qualifying second press arrives.
        latestSingleTap.value.invoke(downPosition)
        // A second press that is too far or too soon is the start of the next tap, not lost.
        if (secondDown != null) awaitTextGesture(latestSingleTap, latestDoubleTap, secondDown)
        return
    }

    // On a double tap, edit is triggered and the second press is consumed so selection does not
    // act on it.
    latestDoubleTap.value.invoke()
    secondDown.consume()

    // Consume the rest of the second gesture until every pointer is released.
    if (!secondDown.pressed) return
    // Every change is consumed in the Initial pass until all pointers are up, so a drag that
    // follows the second press never reaches selection.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
        if (event.changes.all { !it.pressed }) break
    }
}
