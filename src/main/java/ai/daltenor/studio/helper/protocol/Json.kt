/*
 * Reads and writes the protocol's JSON. Parser is recursive descent with a single position cursor:
 * value() dispatches on the first character, and obj() and array() call value() with depth + 1.
 * Every error becomes a ParseException that carries the cursor position. parse() allows whitespace
 * around the value but nothing after it. stringify() goes the other way through maps, iterables,
 * strings and numbers, and the result stays on one line because newlines inside strings are
 * escaped.
 */
package ai.daltenor.studio.helper.protocol

/**
 * JSON minimo del protocollo: oggetti come Map, interi come Long, altri numeri come Double,
 * stringhe, booleani, liste e null.
 */
object Json {
    /**
     * The top value has depth 0 and each enclosing object or array adds one, so a value inside 65
     * containers is rejected.
     */
    const val MAX_DEPTH = 64

    class ParseException(message: String) : Exception(message)

    /** Un testo che contiene un solo valore JSON, spazi a parte. */
    fun parse(text: String): Any? {
        val parser = Parser(text)
        parser.skipSpace()
        val value = parser.value(0)
        parser.skipSpace()
        /**
         * For "1 2" the parser stops after the 1, skips the space and fails at position 2.
         */
        if (!parser.atEnd()) throw ParseException("dati dopo il valore, posizione ${parser.position}")
        return value
    }

    class Parser(val text: String) {
        var position = 0

        fun atEnd(): Boolean = position >= text.length

        fun skipSpace() {
            while (!atEnd() && text[position] in " \t\r\n") position++
        }

        fun value(depth: Int): Any? {
            if (depth > MAX_DEPTH) throw ParseException("annidamento oltre $MAX_DEPTH, posizione $position")
            if (atEnd()) throw ParseException("fine inattesa del testo")
            return when (val c = text[position]) {
                '{' -> obj(depth)
                '[' -> array(depth)
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (c == '-' || c in '0'..'9') number() else fail("carattere inatteso '$c'")
            }
        }

        private fun obj(depth: Int): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            position++
            skipSpace()
            // An empty object returns here. Otherwise the loop demands a quoted key, so a trailing
            // comma as in {"a":1,} fails with the key message.
            if (peek() == '}') { position++; return map }
            while (true) {
                skipSpace()
                if (peek() != '"') fail("attesa una chiave")
                val key = string()
                skipSpace()
                expect(':')
                skipSpace()
                // A repeated key overwrites the earlier value, but the LinkedHashMap keeps the
                // first occurrence's place in the key order.
                map[key] = value(depth + 1)
                skipSpace()
                if (peek() == ',') { position++; continue }
                expect('}')
                return map
            }
        }

        private fun array(depth: Int): List<Any?> {
            val list = ArrayList<Any?>()
            position++
            skipSpace()
            // In an array with a trailing comma, as in [1,], value() meets ']' and fails as an
            // unexpected character.
            if (peek() == ']') { position++; return list }
            while (true) {
                skipSpace()
                list.add(value(depth + 1))
                skipSpace()
                if (peek() == ',') { position++; continue }
                expect(']')
                return list
            }
        }

        private fun string(): String {
            val out = StringBuilder()
            position++
            while (true) {
                if (atEnd()) fail("stringa non chiusa")
                val c = text[position++]
                when {
                    c == '"' -> return out.toString()
                    // Raw characters below the space, such as a literal newline, must arrive
                    // escaped.
                    c < ' ' -> fail("carattere di controllo nella stringa")
                    c != '\\' -> out.append(c)
                    else -> {
                        if (atEnd()) fail("stringa non chiusa")
                        when (val e = text[position++]) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (position + 4 > text.length) fail("escape \\u incompleto")
                                val hex = text.substring(position, position + 4).toIntOrNull(16) ?: fail("escape \\u non valido")
                                out.append(hex.toChar())
                                position += 4
                            }
                            else -> fail("escape non valido '\\$e'")
                        }
                    }
                }
            }
        }

        private fun number(): Any {
            val start = position
            if (peek() == '-') position++
            digits()
            var whole = true
            if (peek() == '.') { position++; digits(); whole = false }
            if (peek() == 'e' || peek() == 'E') {
                position++
                if (peek() == '+' || peek() == '-') position++
                digits()
                whole = false
            }
            // The token spans sign, digits, fraction and exponent. "-12" becomes Long -12, while
            // "1.0" and "1e3" become Double even though their values are whole.
            val token = text.substring(start, position)
            // Un intero che non sta in 64 bit diventa Double.
            return (if (whole) token.toLongOrNull() else null) ?: token.toDouble()
        }

        private fun digits() {
            // At least one digit is required here, so "-", "1." and "1e" all fail.
            val start = position
            while (!atEnd() && text[position] in '0'..'9') position++
            if (position == start) fail("cifra attesa")
        }

        private fun literal(word: String, value: Any?): Any? {
            // The whole word must match at the cursor, so "tru" fails. In "truex" the extra letter
            // is left to the caller, which then fails on it.
            if (!text.startsWith(word, position)) fail("atteso $word")
            position += word.length
            return value
        }

        /**
         * At the end of the text peek returns the NUL char, which matches none of the expected
         * characters. A truncated input therefore fails through the normal checks.
         */
        private fun peek(): Char = if (atEnd()) '\u0000' else text[position]

        private fun expect(c: Char) {
            if (peek() != c) fail("atteso '$c'")
            position++
        }

        private fun fail(message: String): Nothing = throw ParseException("$message, posizione $position")
    }
}

/** Un valore come testo JSON su una riga. */
fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

private fun write(out: StringBuilder, value: Any?) {
    when (value) {
        null -> out.append("null")
        is String -> {
            out.append('"')
            for (c in value) {
                when {
                    c == '"' -> out.append("\\\"")
                    c == '\\' -> out.append("\\\\")
                    c == '\n' -> out.append("\\n")
                    c == '\r' -> out.append("\\r")
                    c == '\t' -> out.append("\\t")
                    c < ' ' -> out.append(String.format("\\u%04x", c.code))
                    else -> out.append(c)
                }
            }
            out.append('"')
        }
        is Map<*, *> -> {
            out.append('{')
            var first = true
            for ((key, item) in value) {
                if (!first) out.append(',')
                first = false
                // Keys are written through toString, so a non-string key such as 1 becomes "1".
                write(out, key.toString())
                out.append(':')
                write(out, item)
            }
            out.append('}')
        }
        is Iterable<*> -> {
            // Any Iterable, lists and sets alike, becomes an array in iteration order.
            out.append('[')
            var first = true
            for (item in value) {
                if (!first) out.append(',')
                first = false
                write(out, item)
            }
            out.append(']')
        }
        // NaN e infiniti non esistono in JSON.
        is Double -> out.append(if (value.isFinite()) value.toString() else "null")
        is Float -> write(out, value.toDouble())
        else -> out.append(value.toString())
    }
}
