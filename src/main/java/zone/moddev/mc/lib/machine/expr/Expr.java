/*
 * Parses and evaluates small arithmetic expressions over double constants and named variables. The
 * nested Parser turns text into a tree of the four sealed record types. Each record evaluates
 * itself against a name-to-value lookup and prints itself back as text that the parser accepts.
 * CODEC uses that printed form for storage: a bare number decodes to a Constant, and a string goes
 * through parse, so parse errors become DataResult errors rather than exceptions.
 */
package zone.moddev.mc.lib.machine.expr;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.math.BigDecimal;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Tiny arithmetic expression grammar.
 *
 * <pre>
 *   expr   := term (('+' | '-') term)*
 *   term   := factor (('*' | '/') factor)*
 *   factor := number | variable | '-' factor | '(' expr ')'
 *   variable := '$' name ('.' name)*
 *   name   := (letter | digit | '_')+
 *   number := (digit | '.')+
 * </pre>
 */
public sealed interface Expr {
    /**
     * Decoding turns a parse failure's message into an error result. Encoding writes a Constant as
     * a plain number and any other tree as its toString text, which parses back to an expression
     * with the same value.
     */
    Codec<Expr> CODEC = Codec.either(Codec.DOUBLE, Codec.STRING).comapFlatMap(
            value -> value.map(
                    number -> DataResult.success(Expr.constant(number)),
                    expression -> {
                        try {
                            return DataResult.success(Expr.parse(expression));
                        } catch (IllegalArgumentException exception) {
                            return DataResult.error(exception::getMessage);
                        }
                    }
            ),
            expression -> expression instanceof Constant constant ? Either.left(constant.value()) : Either.right(expression.toString())
    );

    /**
     * Variable names reach the lookup without the leading '$'. If the lookup returns an empty
     * OptionalDouble for a name the expression reads, evaluation throws IllegalArgumentException.
     */
    double eval(Function<String, OptionalDouble> variables);

    /**
     * Walks the whole tree, so a variable read twice, as in "$a * $a", appears once in the result.
     * The returned set is unmodifiable.
     */
    default Set<String> variables() {
        TreeSet<String> result = new TreeSet<>();
        collect(this, result);
        return Set.copyOf(result);
    }

    static Expr constant(double value) {
        return new Constant(value);
    }

    static Expr parse(String expression) {
        return new Parser(expression).parseAll();
    }

    /**
     * The switch covers every permitted record and needs no default. A new Expr record needs its
     * own case here or this no longer compiles.
     */
    private static void collect(Expr expression, Set<String> result) {
        switch (expression) {
            case Constant ignored -> {
            }
            case Variable variable -> result.add(variable.name());
            case Negate negate -> collect(negate.operand(), result);
            case Binary binary -> {
                collect(binary.left(), result);
                collect(binary.right(), result);
            }
        }
    }

    /**
     * Holds a parsed or codec-supplied number; eval ignores the variable lookup entirely.
     */
    record Constant(double value) implements Expr {
        @Override
        public double eval(Function<String, OptionalDouble> variables) {
            return value;
        }

        @Override
        public String toString() {
            // BigDecimal keeps the text free of exponents and trailing zeros, so 2.50 prints "2.5"
            // and 1.0E10 prints "10000000000", both readable by number().
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }
    }

    record Variable(String name) implements Expr {
        @Override
        public double eval(Function<String, OptionalDouble> variables) {
            return variables.apply(name).orElseThrow(() -> new IllegalArgumentException("No value for $" + name));
        }

        @Override
        public String toString() {
            return "$" + name;
        }
    }

    record Negate(Expr operand) implements Expr {
        @Override
        public double eval(Function<String, OptionalDouble> variables) {
            return -operand.eval(variables);
        }

        @Override
        public String toString() {
            // The parentheses keep the operand grouped when reparsed. For example, negating (a +
            // b) prints "-(($a + $b))" rather than "-$a + $b".
            return "-(" + operand + ")";
        }
    }

    record Binary(char op, Expr left, Expr right) implements Expr {
        @Override
        public double eval(Function<String, OptionalDouble> variables) {
            double leftValue = left.eval(variables);
            // Both sides are evaluated before the operator, so a missing variable on either side
            // throws. Division by zero follows double rules and yields an infinity or NaN, not an
            // exception.
            double rightValue = right.eval(variables);
            return switch (op) {
                case '+' -> leftValue + rightValue;
                case '-' -> leftValue - rightValue;
                case '*' -> leftValue * rightValue;
                // Any op other than '+', '-' or '*' divides; the parser only builds these four
                // characters.
                default -> leftValue / rightValue;
            };
        }

        @Override
        public String toString() {
            return "(" + left + ' ' + op + ' ' + right + ")";
        }
    }

    /**
     * Recursive-descent parser with one instance per parse; pos is the shared cursor that every
     * method advances. Precedence comes from call depth: sum calls product, product calls unary.
     */
    final class Parser {
        private final String text;
        private int pos;

        private Parser(String text) {
            this.text = text;
        }

        /**
         * Requires the whole text to be consumed, so "1 2" fails with "Unexpected '2' at position
         * 2".
         */
        private Expr parseAll() {
            Expr result = sum();
            skipSpaces();
            if (pos < text.length()) {
                throw error("Unexpected '" + text.charAt(pos) + '\'');
            }
            return result;
        }

        private Expr sum() {
            Expr result = product();
            char operator = peek();
            // The loop builds left-associative trees: "8 - 3 - 2" becomes ((8 - 3) - 2) = 3, not 8
            // - (3 - 2) = 7.
            while (operator == '+' || operator == '-') {
                pos++;
                result = new Binary(operator, result, product());
                operator = peek();
            }
            return result;
        }

        private Expr product() {
            Expr result = unary();
            char operator = peek();
            while (operator == '*' || operator == '/') {
                pos++;
                result = new Binary(operator, result, unary());
                operator = peek();
            }
            return result;
        }

        private Expr unary() {
            char next = peek();
            // Negation is handled here, below product, so it binds tighter than '*': "-2 * 3"
            // becomes (-(2) * 3). Repeated signs nest, so "--1" is -(-(1)).
            if (next == '-') {
                pos++;
                return new Negate(unary());
            }
            if (next == '(') {
                pos++;
                Expr inner = sum();
                if (peek() != ')') {
                    throw error("Expected ')'");
                }
                pos++;
                return inner;
            }
            if (next == '$') {
                return variable();
            }
            if (Character.isDigit(next) || next == '.') {
                return number();
            }
            // peek yields '\0' once input is exhausted, so the position check separates a
            // truncated expression from a stray character.
            throw error(pos < text.length() ? "Unexpected '" + next + '\'' : "Expression ends early");
        }

        private Expr variable() {
            // Skips the '$'; start marks the first name character.
            int start = ++pos;
            while (pos < text.length()) {
                char current = text.charAt(pos);
                // A dot counts only after at least one name character and not directly after
                // another dot, so "$a..b" stops at the second dot.
                boolean part = current == '.' && pos > start && text.charAt(pos - 1) != '.';
                if (!Character.isLetterOrDigit(current) && current != '_' && !part) {
                    break;
                }
                pos++;
            }
            // Rejects "$" alone, "$.a" and names ending in a dot, such as "$a." and "$a..b".
            if (pos == start || text.charAt(pos - 1) == '.') {
                throw error("Bad variable name");
            }
            return new Variable(text.substring(start, pos));
        }

        private Expr number() {
            int start = pos;
            // Consumes only digits and dots, so "1.2.3" reaches parseDouble and fails. In "1e3",
            // the 'e' is left for parseAll to reject.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return new Constant(Double.parseDouble(text.substring(start, pos)));
            } catch (NumberFormatException exception) {
                // Moves the cursor back so the error reports where the bad number starts rather
                // than where it ended.
                pos = start;
                throw error("Bad number");
            }
        }

        private char peek() {
            skipSpaces();
            // '\0' serves as the end-of-input marker, which no operator check matches.
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at position " + pos + " in expression '" + text + "'");
        }
    }
}
