/*
 * Base for DS7188 messages, holding the raw text in dataStr, which subclasses fill. toString
 * removes one leading and one trailing character when they match the HEADER and TRAILER tags or
 * the DEBUG_HEADER and DEBUG_TRAILER tags. isSystemCommand and maybeCustomCommand strip the HEADER
 * and TRAILER pair the same way, then classify the text by whether its first character is a known
 * SystemCommand tag.
 */
package dksh.ds7188;

public abstract class DS7188Message {

    protected String dataStr;

    protected DS7188Message() {
        dataStr = "";
    }

    public String toString() {
        if (null == dataStr) {
            return null;
        } else {
            String text = dataStr;
            // The trailer is removed only after a header was found. HEADER + "Xabc" + TRAILER
            // becomes "Xabc", while text without HEADER comes back unchanged even if it ends with
            // TRAILER.
            if (text.startsWith(SystemCommand.HEADER.getTag())) {
                text = text.substring(1);
                if (text.endsWith(SystemCommand.TRAILER.getTag())) {
                    text = text.substring(0, text.length() - 1);
                }
            } else if (text.startsWith(SystemCommand.DEBUG_HEADER.getTag())) {
                text = text.substring(1);
                if (text.endsWith(SystemCommand.DEBUG_TRAILER.getTag())) {
                    text = text.substring(0, text.length() - 1);
                }
            }
            return text;
        }
    }

    public boolean isSystemCommand() {
        if (null == dataStr) {
            return false;
        } else if (dataStr.startsWith(SystemCommand.DEBUG_HEADER.getTag())) {
            return false;
        }
        String text = dataStr;
        if (text.startsWith(SystemCommand.HEADER.getTag())) {
            text = text.substring(1);
            if (text.endsWith(SystemCommand.TRAILER.getTag())) {
                text = text.substring(0, text.length() - 1);
            }
        }
        // An empty body, such as HEADER followed directly by TRAILER, counts as neither kind of
        // command.
        if (text.length() < 1) {
            return false;
        }
        return null != SystemCommand.getEnum(text.substring(0, 1));
    }

    public boolean maybeCustomCommand() {
        if (null == dataStr) {
            return false;
        } else if (dataStr.startsWith(SystemCommand.DEBUG_HEADER.getTag())) {
            return false;
        }
        String text = dataStr;
        if (text.startsWith(SystemCommand.HEADER.getTag())) {
            text = text.substring(1);
            if (text.endsWith(SystemCommand.TRAILER.getTag())) {
                text = text.substring(0, text.length() - 1);
            }
        }
        if (text.length() < 1) {
            return false;
        }

        // This is the negation of the last test in isSystemCommand. For non-null, non-debug,
        // non-empty text, exactly one of the two methods returns true.
        return null == SystemCommand.getEnum(text.substring(0, 1));
    }

}
