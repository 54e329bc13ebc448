// Stand-in for the app's PHP server: the multipart/form-data parsing PHP does for uploads ($_FILES / $_POST).
package amilia.stub

class Part(val name: String?, val filename: String?, val contentType: String?, val data: ByteArray) {
    fun text() = String(data, Charsets.UTF_8)
}

/**
 * Keeps every part in order, with file bytes in memory; PHP instead keeps only the last value of a
 * repeated $_POST name and saves uploads to temporary files.
 */
fun parseMultipart(body: ByteArray, contentType: String): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyList()
    val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val nextDelim = "\r\n".toByteArray() + delim
    val parts = mutableListOf<Part>()
    var pos = indexOf(body, delim, 0)
    while (pos >= 0) {
        pos += delim.size
        if (pos + 1 >= body.size || (body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) break
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
        if (headEnd < 0) break
        val end = indexOf(body, nextDelim, headEnd + 4)
        if (end < 0) break
        val head = String(body, pos, headEnd - pos, Charsets.UTF_8)
        fun attr(n: String) = Regex("(?:^|[;\\s])$n=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
        val type = head.lines().firstOrNull { it.startsWith("content-type:", true) }?.substringAfter(':')?.trim()
        parts += Part(attr("name"), attr("filename"), type, body.copyOfRange(headEnd + 4, end))
        pos = end + 2
    }
    return parts
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}
