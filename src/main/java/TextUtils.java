/*
 * Converts between bytes and text for network exchanges. decodeUtf8 turns response bytes into a
 * String, parseRows splits it into lines, and splitFields splits each line into fields, passing
 * high characters through appendChar to plain substitutes. encodeUtf8 and urlEncode prepare
 * outgoing text. The remaining helpers read row fields as int or string with 0 or "" defaults, and
 * format text and sizes for display.
 */
import java.util.Vector;

/** Разбор ответов сервера, декодирование текста и вспомогательные преобразования. */
final class TextUtils {
    /** Разбивает строку по | на поля, убирая экранирование. */

    private static String[] splitFields(String line) {
        // Example: "a\!b|c" gives ["a|b", "c"]. An escaped character is taken literally unless it
        // is n or !, so "\\" yields a single backslash.
        Vector fields = new Vector();
        StringBuffer current = new StringBuffer();
        int length = line.length();
        for (int i = 0; i < length; i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < length) {
                char next = line.charAt(++i);
                current.append(next == 'n' ? '\n' : (next == '!' ? '|' : next));
            } else if (c >= 8192) {
                appendChar(current, c);
            } else if (c == '|') {
                fields.addElement(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last field is always added, so "a|" gives ["a", ""].
        fields.addElement(current.toString());
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /**
     * Заменяет типографские символы (тире, кавычки, стрелки, особые пробелы)
     * простыми; невидимые служебные символы отбрасывает.
     */
    private static void appendChar(StringBuffer buffer, char c) {
        // Characters not matched by any range are kept unchanged.
        if (c >= 8208 && c <= 8213) {
            buffer.append('-');
        } else if (c == 8230) {
            buffer.append("...");
        } else if (c == 8216 || c == 8217 || c == 8218 || c == 8242) {
            buffer.append('\'');
        } else if (c == 8220 || c == 8221 || c == 8222 || c == 8243) {
            buffer.append('"');
        } else if (c == 8470) {
            buffer.append("N");
        } else if (c == 8226 || c == 8729) {
            buffer.append('*');
        } else if (c >= 8592 && c <= 8703) {
            buffer.append(c == 8592 ? "<-" : "->");
        } else if ((c >= 8192 && c <= 8207) || c == 8232 || c == 8233 ||
                c == 8239 || c == 8287 || c == 65279 ||
                (c >= 65024 && c <= 65039)) {
            // In this group only codes up to 8202, plus 8239 and 8287, become a space; the others
            // are dropped.
            if (c <= 8202 || c == 8239 || c == 8287) {
                buffer.append(' ');
            }
        } else if ((c >= 8960 && c <= 11263) || (c >= 57344 && c <= 63743)) {
            buffer.append('*');
        } else {
            buffer.append(c);
        }
    }

    /** Разбирает ответ API: строки, разделённые \n, поля — через |, экранирование обратной косой чертой. */
    static Vector parseRows(String text) {
        Vector rows = new Vector();
        int length = text.length();
        int start = 0;
        while (start < length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            if (end > start) {
                String line = text.substring(start, end);
                // Stripping a trailing \r lets CRLF input parse the same way. Empty lines are
                // skipped, and a final line without \n is still included.
                if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.length() > 0) {
                    rows.addElement(splitFields(line));
                }
            }
            start = end + 1;
        }
        return rows;
    }

    static String decodeUtf8(byte[] data, int length) {
        StringBuffer result = new StringBuffer(length);
        int i = 0;
        while (i < length) {
            // Only the first length bytes are read. Continuation bytes are not checked, so a bad
            // sequence decodes to some char rather than failing.
            int b = data[i++] & 0xff;
            if (b < 0x80) {
                result.append((char) b);
            } else if ((b & 0xe0) == 0xc0 && i < length) {
                // Example: 0xD0 0x9F gives (0x10 << 6) | 0x1F = 0x41F.
                result.append((char) (((b & 0x1f) << 6) | (data[i++] & 0x3f)));
            } else if ((b & 0xf0) == 0xe0 && i + 1 < length) {
                result.append((char) (((b & 0x0f) << 12) | ((data[i++] & 0x3f) << 6)
                        | (data[i++] & 0x3f)));
            } else if ((b & 0xf8) == 0xf0 && i + 2 < length) {
                // A four-byte sequence does not fit in one char, so its three continuation bytes
                // are skipped and one '*' stands in for it.
                i += 3;
                result.append('*');
            } else {
                // An invalid lead byte, or a sequence cut off by length, gives '?' and consumes
                // one byte.
                result.append('?');
            }
        }
        return result.toString();
    }

    static byte[] encodeUtf8(String text) {
        int length = text.length();
        // Sized for the worst case of three bytes per char, then trimmed to pos.
        byte[] buffer = new byte[length * 3];
        int pos = 0;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                buffer[pos++] = (byte) c;
            } else if (c < 0x800) {
                buffer[pos++] = (byte) (0xc0 | (c >> 6));
                buffer[pos++] = (byte) (0x80 | (c & 0x3f));
            } else {
                buffer[pos++] = (byte) (0xe0 | (c >> 12));
                buffer[pos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
                buffer[pos++] = (byte) (0x80 | (c & 0x3f));
            }
        }
        byte[] result = new byte[pos];
        System.arraycopy(buffer, 0, result, 0, pos);
        return result;
    }

    /** Процентное кодирование строки для URL, в UTF-8; пробел становится «+». */
    static String urlEncode(String text) {
        byte[] data = encodeUtf8(text);
        StringBuffer sb = new StringBuffer(data.length + 16);
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            // One char from 0x800 upward becomes three bytes and therefore nine output characters.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                        .append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    static int parseIntSafe(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // Surrounding whitespace is trimmed. Unparsable text yields 0, the same as a real "0".
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static int intAt(String[] row, int index) {
        if (row == null || index >= row.length) {
            return 0;
        }
        return parseIntSafe(row[index]);
    }

    static String stringAt(String[] row, int index) {
        if (row == null || index >= row.length || row[index] == null) {
            return "";
        }
        return row[index];
    }

    /** Заменяет переносы строк пробелами и обрезает строку до limit символов с многоточием. */
    static String truncate(String text, int limit) {
        if (text == null) {
            return "";
        }
        text = text.replace('\n', ' ');
        if (text.length() > limit) {
            // Example: limit 10 on a 15-character text keeps 7 characters plus "...", 10 in all.
            return text.substring(0, limit - 3) + "...";
        }
        return text;
    }

    static String formatKb(long bytes) {
        // Rounds to the nearest tenth: 1536 bytes gives (15360 + 512) / 1024 = 15, printed as "1,5
        // КБ" with a comma.
        long tenths = (bytes * 10 + 512) / 1024;
        return (tenths / 10) + "," + (tenths % 10) + " КБ";
    }
}
