/*
 * Builds the short, highlighted excerpts of IM messages that a search matched, and the time label
 * for each result row. getColoredChattingRecord takes the searchable text of a text, link or file
 * message and passes it to getOmitColored with a type code, which adds a label for links and
 * files. getOmitColored finds the first case-insensitive match and cuts the text to a window of
 * about 12 characters, adding "..." where text was cut and colouring the matched part.
 * getSmallerLength keeps that colouring inside the window, and formatDate stands apart from the
 * rest.
 */
package com.dorrirel.core.im

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import io.rong.imlib.model.MessageContent
import io.rong.message.FileMessage
import io.rong.message.RichContentMessage
import io.rong.message.TextMessage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The highlighting and the row times that the IM search screens share.
 */
object ImUtils {
    /**
     * Returns an empty builder when the message is not a text, link or file message, or when a
     * text or file message does not contain the query.
     */
    fun getColoredChattingRecord(filterStr: String, messageContent: MessageContent): SpannableStringBuilder {
        var matchedItem = SpannableStringBuilder()
        if (messageContent is TextMessage) {
            val textMessageContent = messageContent.content
            matchedItem = getOmitColored(filterStr, textMessageContent, 0)
        }
        if (messageContent is RichContentMessage) {
            val messageTitle = messageContent.title
            matchedItem = getOmitColored(filterStr, messageTitle, 1)
            // Link messages are the exception: with no match they still show the link label and
            // the whole title, uncoloured, so a link row is never blank.
            if (matchedItem.length == 0) {
                matchedItem = SpannableStringBuilder("[链接] ")
                matchedItem.append(messageTitle)
            }
        }
        if (messageContent is FileMessage) {
            val fileName = messageContent.getName()
            matchedItem = getOmitColored(filterStr, fileName, 2)
        }
        return matchedItem
    }

    /**
     * type 0 adds no label, 1 adds the link label and 2 the file label. Matching lowercases both
     * strings, and the span offsets found in the lowercased text are applied to the original
     * content.
     */
    private fun getOmitColored(filterStr: String, content: String, type: Int): SpannableStringBuilder {
        var matchedItem = SpannableStringBuilder()
        val lowerCaseFilterStr = filterStr.toLowerCase()
        val lowerCaseText = content.toLowerCase()
        if (lowerCaseText.contains(lowerCaseFilterStr)) {
            val finalBuilder = SpannableStringBuilder()
            when (type) {
                1 -> finalBuilder.append("[链接] ")
                2 -> finalBuilder.append("[文件] ")
            }
            val length = content.length
            val firstIndex = lowerCaseText.indexOf(lowerCaseFilterStr)
            val subString = content.substring(firstIndex)
            val restLength = subString.length
            // Content of 12 characters or fewer is shown whole: "hello world" searched for "wor"
            // colours offsets 6 to 9.
            if (length <= 12) {
                val spannableStringBuilder = SpannableStringBuilder(content)
                spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#0099ff")), firstIndex, firstIndex + filterStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                matchedItem = finalBuilder.append(spannableStringBuilder)
            } else if (firstIndex + filterStr.length < 12) {
                val smallerString = content.substring(0, 12)
                val spannableStringBuilder = SpannableStringBuilder(smallerString)
                spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#0099ff")), firstIndex, firstIndex + filterStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                spannableStringBuilder.append("...")
                matchedItem = finalBuilder.append(spannableStringBuilder)
            } else if (restLength < 12) {
                val smallerString = content.substring(length - 12, length)
                val smallerStringLowerCase = lowerCaseText.substring(length - 12, length)
                val index = smallerStringLowerCase.indexOf(lowerCaseFilterStr)
                val builder = SpannableStringBuilder("...")
                val spannableStringBuilder = SpannableStringBuilder(smallerString)
                spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#0099ff")), index, index + filterStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(spannableStringBuilder)
                matchedItem = finalBuilder.append(builder)
            } else {
                // 12-char excerpt starting up to 5 chars before the match
                val start = maxOf(firstIndex - 5, 0)
                // Only this branch's case reaches here: the match ends at or past 12, and at least
                // 12 characters run from its start. Therefore start + 12 never passes the
                // content's end. For example, in a 30-character text with a 4-character match at
                // 10, the window is 5 to 17 and the match is coloured at 5 to 9.
                val end = start + 12
                val smallerString = content.substring(start, end)
                val index = firstIndex - start
                val builder = SpannableStringBuilder("...")
                val spannableStringBuilder = SpannableStringBuilder(smallerString)
                // A query longer than the room left in the window would end the span past the
                // excerpt: index 5 with a 10-character query gives 15, which is clamped to 12.
                spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#0099ff")), index, getSmallerLength(smallerString.length, index + filterStr.length), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(spannableStringBuilder)
                builder.append("...")
                matchedItem = finalBuilder.append(builder)
            }
        }
        return matchedItem
    }

    /**
     * Returns stringLength when endIndex is past it. Otherwise it returns endIndex unchanged.
     */
    private fun getSmallerLength(stringLength: Int, endIndex: Int): Int {
        return if (stringLength <= endIndex) stringLength else endIndex
    }

    /**
     * HH:mm for a time of today, otherwise the date.
     */
    fun formatDate(time: Long): String {
        // Today is the same year and day-of-year in the device's calendar, so any earlier day,
        // yesterday included, gets the full date.
        val today = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = time }
        val sameDay = today.get(Calendar.YEAR) == then.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
        return SimpleDateFormat(if (sameDay) "HH:mm" else "yyyy-MM-dd", Locale.getDefault()).format(Date(time))
    }
}
