/*
 * Describes a YAML syntax error in one bounded line: where it is and what is wrong, for the log
 * and for the reload answer.
 */
package at.pelnolin.vystormveins;

import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;

/**
 * Turns a configuration load failure into one line such as "line 4, column 7: mapping values are
 * not allowed here".
 */
final class YamlCheck {
    private YamlCheck() {}

    static String describe(Throwable failure) {
        // The parser's exception may be wrapped, so the causes are searched for the first one that
        // marks a position.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof MarkedYAMLException marked) {
                // The problem mark and text come first; the context stands in where they are
                // missing. Lines and columns count from 1.
                Mark mark = marked.getProblemMark() != null ? marked.getProblemMark() : marked.getContextMark();
                String problem = marked.getProblem() != null ? marked.getProblem() : marked.getContext();
                String where = mark == null ? "" : "line " + (mark.getLine() + 1) + ", column " + (mark.getColumn() + 1) + ": ";
                return bounded(where + (problem == null ? "invalid YAML" : problem.strip()));
            }
        }
        // Without a marked cause the message is used, or the class name when it is empty.
        String message = failure.getMessage();
        return bounded(message == null || message.isBlank() ? failure.getClass().getSimpleName() : message);
    }

    static String bounded(String text) {
        // Only the first line is kept, cut to 160 characters with "..." at its end.
        String line = text.strip().lines().findFirst().orElse("").strip();
        return line.length() > 160 ? line.substring(0, 157) + "..." : line;
    }
}
