/*
 * Parses a small expression language over visual variables into a tree of typed terms, so that
 * type errors surface when it is compiled and `test` only evaluates. `compile` runs a
 * precedence-climbing Parser, requires the whole string to be consumed, and requires the root to
 * be boolean. Variables are written `$name` or `${name}` and must be keys of the defaults map,
 * whose values fix their kinds. Evaluation reads a snapshot map and falls back to a variable's
 * default when the snapshot lacks it, and `variables` reports every name the expression
 * referenced.
 */
package zone.moddev.mc.lib.machine.presentation;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Typed boolean expression over visual variables. */
public final class VisualCondition {
    private final String source;
    private final Term root;
    private final Set<String> variables;

    /**
     * A term's kind is fixed when it is parsed, and its function computes its value from a
     * snapshot.
     */
    private record Term(VisualVariables.Kind kind, Function<Map<String, Object>, Object> evaluate) {}

    private VisualCondition(String source, Term root, Set<String> variables) {
        this.source = source;
        this.root = root;
        this.variables = Set.copyOf(variables);
    }

    public static VisualCondition compile(String source, Map<String, Object> defaults) {
        // Source text is limited to 2048 characters before parsing starts.
        if (source.length() > 2048) throw new IllegalArgumentException("Visual condition is too long");
        var parser = new Parser(source, defaults);
        var root = parser.expression(0);
        parser.space();
        // Anything left after the top-level expression, other than whitespace, is rejected, so
        // "true false" fails here.
        if (parser.pos != source.length()) throw parser.error("Unexpected token");
        parser.expect(root, VisualVariables.Kind.BOOLEAN);
        return new VisualCondition(source, root, parser.variables);
    }

    public boolean test(Map<String, Object> snapshot) {
        // The cast holds because `compile` required the root term to be boolean.
        return (Boolean) root.evaluate().apply(snapshot);
    }

    public Set<String> variables() {
        return variables;
    }

    @Override
    public String toString() {
        return source;
    }

    /**
     * Holds the parse cursor `pos`, the current recursion depth, and the set of variable names
     * seen so far.
     */
    private static final class Parser {
        private final String text;
        private final Map<String, Object> defaults;
        private final Set<String> variables = new HashSet<>();
        private int pos;
        private int depth;

        private Parser(String text, Map<String, Object> defaults) {
            this.text = text;
            this.defaults = defaults;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos + " in " + text);
        }

        private void space() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        /**
         * Skips whitespace, then consumes the literal token only if it starts at the cursor.
         */
        private boolean take(String token) {
            space();
            if (!text.startsWith(token, pos)) return false;
            pos += token.length();
            return true;
        }

        private static double number(Term term, Map<String, Object> vars) {
            // Numeric values are read through `Number.doubleValue`, so integer and floating-point
            // variables compare and combine alike.
            return ((Number) term.evaluate().apply(vars)).doubleValue();
        }

        private void expect(Term term, VisualVariables.Kind kind) {
            if (term.kind() != kind) throw error("Expected " + kind + ", got " + term.kind());
        }

        /**
         * This is precedence climbing. The right operand is parsed with precedence+1, which makes
         * operators of equal precedence left-associative. For example, "1 - 2 - 3" parses as (1 -
         * 2) - 3 = -4, because the inner call at minimum 5 stops at the second "-".
         */
        private Term expression(int minimum) {
            // Each nested call counts toward a limit of 64, which bounds recursion for deeply
            // parenthesised or long operator chains.
            if (++depth > 64) throw error("Condition nesting is too deep");
            Term left = atom();
            while (true) {
                space();
                String op = null;
                // Two-character operators are tried first, so "<=" is not read as "<" followed by
                // "=".
                for (var candidate : new String[]{"||", "&&", "==", "!=", "<=", ">=", "<", ">", "+", "-", "*", "/"}) {
                    if (text.startsWith(candidate, pos)) {
                        op = candidate;
                        break;
                    }
                }
                // Higher numbers bind tighter, with * and / at 5. When no operator follows, the
                // value is -1, which is below every minimum and ends the loop.
                int precedence = switch (op == null ? "" : op) {
                    case "||" -> 0;
                    case "&&" -> 1;
                    case "==", "!=" -> 2;
                    case "<", ">", "<=", ">=" -> 3;
                    case "+", "-" -> 4;
                    case "" -> -1;
                    default -> 5;
                };
                // An operator weaker than the caller's minimum is left for an outer call to
                // consume.
                if (precedence < minimum) break;
                pos += op.length();
                left = binary(op, left, expression(precedence + 1));
            }
            depth--;
            return left;
        }

        private Term atom() {
            if (take("!")) {
                // The operand is parsed at minimum 6, above every binary precedence, so "!"
                // applies only to the next atom: "!a && b" is (!a) && b.
                var value = expression(6);
                expect(value, VisualVariables.Kind.BOOLEAN);
                return new Term(VisualVariables.Kind.BOOLEAN, vars -> !(Boolean) value.evaluate().apply(vars));
            }
            if (take("-")) {
                // Unary minus also binds to a single atom, so "-2 * 3" is (-2) * 3.
                var value = expression(6);
                expect(value, VisualVariables.Kind.NUMBER);
                return new Term(VisualVariables.Kind.NUMBER, vars -> -number(value, vars));
            }
            if (take("(")) {
                var value = expression(0);
                if (!take(")")) throw error("Expected )");
                return value;
            }
            if (take("$")) {
                String name;
                // The braced form takes every character up to the next "}" as the name.
                if (take("{")) {
                    int end = text.indexOf('}', pos);
                    if (end < 0) throw error("Expected }");
                    name = text.substring(pos, end);
                    pos = end + 1;
                } else {
                    // The bare form reads letters, digits, underscores and dots, so `$fill` or
                    // `$a.b` end at the first other character.
                    int start = pos;
                    while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                            || text.charAt(pos) == '_' || text.charAt(pos) == '.')) pos++;
                    name = text.substring(start, pos);
                }
                // Unknown names are rejected at compile time, not at evaluation.
                if (!defaults.containsKey(name)) throw error("Unknown visual variable " + name);
                variables.add(name);
                // A variable missing from the snapshot evaluates to its default.
                var fallback = defaults.get(name);
                // The variable's kind comes from its default value.
                return new Term(VisualVariables.Kind.of(fallback), vars -> vars.getOrDefault(name, fallback));
            }
            space();
            // String literals use single or double quotes, have no escapes, and end at the next
            // matching quote.
            if (pos < text.length() && (text.charAt(pos) == '\'' || text.charAt(pos) == '"')) {
                char quote = text.charAt(pos++);
                int start = pos;
                while (pos < text.length() && text.charAt(pos) != quote) pos++;
                if (pos == text.length()) throw error("Unterminated string");
                String value = text.substring(start, pos++);
                return new Term(VisualVariables.Kind.TEXT, vars -> value);
            }
            if (take("true")) return new Term(VisualVariables.Kind.BOOLEAN, vars -> true);
            if (take("false")) return new Term(VisualVariables.Kind.BOOLEAN, vars -> false);
            space();
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
            if (start == pos) throw error("Expected value");
            try {
                double value = Double.parseDouble(text.substring(start, pos));
                // A digit string beyond the range of a double parses to infinity and is rejected
                // here.
                if (!Double.isFinite(value)) throw error("Non-finite number");
                return new Term(VisualVariables.Kind.NUMBER, vars -> value);
            } catch (NumberFormatException ex) {
                throw error("Invalid number");
            }
        }

        /**
         * Logical operators take booleans, equality needs both sides of the same kind, and ordering and
         * arithmetic take numbers. Division by zero yields 0.
         */
        private Term binary(String op, Term left, Term right) {
            return switch (op) {
                case "&&", "||" -> {
                    expect(left, VisualVariables.Kind.BOOLEAN);
                    expect(right, VisualVariables.Kind.BOOLEAN);
                    // The Java && and || operators short-circuit, so the right side is evaluated
                    // only when needed.
                    yield new Term(VisualVariables.Kind.BOOLEAN, vars -> op.equals("&&")
                            ? (Boolean) left.evaluate().apply(vars) && (Boolean) right.evaluate().apply(vars)
                            : (Boolean) left.evaluate().apply(vars) || (Boolean) right.evaluate().apply(vars));
                }
                case "==", "!=" -> {
                    // Both sides must have the left side's kind. Numbers compare as doubles, and
                    // other kinds compare with `equals`.
                    expect(right, left.kind());
                    yield new Term(VisualVariables.Kind.BOOLEAN, vars -> {
                        boolean equal = left.kind() == VisualVariables.Kind.NUMBER
                                ? number(left, vars) == number(right, vars)
                                : left.evaluate().apply(vars).equals(right.evaluate().apply(vars));
                        return op.equals("==") == equal;
                    });
                }
                case "<", "<=", ">", ">=" -> {
                    // Ordering needs numbers on both sides and always yields a boolean.
                    expect(left, VisualVariables.Kind.NUMBER);
                    expect(right, VisualVariables.Kind.NUMBER);
                    yield new Term(VisualVariables.Kind.BOOLEAN, vars -> switch (op) {
                        case "<" -> number(left, vars) < number(right, vars);
                        case "<=" -> number(left, vars) <= number(right, vars);
                        case ">" -> number(left, vars) > number(right, vars);
                        default -> number(left, vars) >= number(right, vars);
                    });
                }
                case "+", "-", "*", "/" -> {
                    expect(left, VisualVariables.Kind.NUMBER);
                    expect(right, VisualVariables.Kind.NUMBER);
                    yield new Term(VisualVariables.Kind.NUMBER, vars -> {
                        double a = number(left, vars), b = number(right, vars);
                        return switch (op) {
                            case "+" -> a + b;
                            case "-" -> a - b;
                            case "*" -> a * b;
                            default -> b == 0 ? 0 : a / b;
                        };
                    });
                }
                default -> throw new IllegalStateException();
            };
        }
    }
}
