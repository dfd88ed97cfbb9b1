/*
 * Substitutes arguments for %s markers in order, appending each with its string value, so null
 * prints as "null".
 */
package elralor.joedevmedia.repacked;

/**
 * Fills the %s placeholders of a template with the arguments, in order.
 */
final class TextFormat {
    private TextFormat() {
    }

    static String format(String template, Object... args) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            // Each search starts after the previous marker; extra arguments are dropped and
            // unfilled markers stay literal, so format("a %s b %s", 1) gives "a 1 b %s".
            int placeholder = template.indexOf("%s", start);
            if (placeholder == -1) {
                break;
            }
            sb.append(template, start, placeholder).append(arg);
            start = placeholder + 2;
        }
        return sb.append(template, start, template.length()).toString();
    }
}
