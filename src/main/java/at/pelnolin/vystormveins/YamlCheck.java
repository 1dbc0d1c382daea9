/*
 * Describes a YAML syntax error in one bounded line: where it is and what is wrong, for the log
 * and for the reload answer.
 */
package at.pelnolin.vystormveins;

import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;

/** Turns a configuration load failure into one line such as "line 4, column 7: mapping values are not allowed here". */
final class YamlCheck {
    private YamlCheck() {}

    static String describe(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof MarkedYAMLException marked) {
                Mark mark = marked.getProblemMark() != null ? marked.getProblemMark() : marked.getContextMark();
                String problem = marked.getProblem() != null ? marked.getProblem() : marked.getContext();
                String where = mark == null ? "" : "line " + (mark.getLine() + 1) + ", column " + (mark.getColumn() + 1) + ": ";
                return bounded(where + (problem == null ? "invalid YAML" : problem.strip()));
            }
        }
        String message = failure.getMessage();
        return bounded(message == null || message.isBlank() ? failure.getClass().getSimpleName() : message);
    }

    private static String bounded(String text) {
        String line = text.strip().lines().findFirst().orElse("").strip();
        return line.length() > 160 ? line.substring(0, 157) + "..." : line;
    }
}
