// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.util.Map;

/**
 * Part of the Shark workflow engine stand-in: evaluates the condition of a transition on the
 * process variables. The language is the small Java-like subset that conditions use: variables,
 * "string" / 'string' / number / true / false / null literals, == != &lt; &gt; &lt;= &gt;=,
 * var.equals("x"), !, &amp;&amp;, ||, and parentheses. An empty condition is true.
 */
public final class ConditionEvaluator {

    private final String src;
    private final Map<String, Object> vars;
    private int pos;

    private ConditionEvaluator(String src, Map<String, Object> vars) {
        this.src = src;
        this.vars = vars;
    }

    public static boolean evaluate(String expression, Map<String, Object> variables) {
        if (expression == null || expression.trim().isEmpty()) return true;
        ConditionEvaluator e = new ConditionEvaluator(expression.trim(), variables);
        Object v = e.or();
        e.skip();
        if (e.pos < e.src.length()) throw new IllegalArgumentException("Cannot read condition at " + e.pos + ": " + expression);
        return truth(v);
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        // Where Java accepts only a boolean as a condition, a string here counts by
        // Boolean.parseBoolean, so "TRUE" is true and "yes" false, and any other value that is not
        // null is true.
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        return v != null;
    }

    private Object or() {
        Object l = and();
        while (eat("||")) {
            Object r = and();
            l = truth(l) || truth(r);
        }
        return l;
    }

    private Object and() {
        Object l = cmp();
        while (eat("&&")) {
            Object r = cmp();
            l = truth(l) && truth(r);
        }
        return l;
    }

    private Object cmp() {
        Object l = unary();
        for (String op : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
            if (eat(op)) {
                Object r = unary();
                return compare(l, r, op);
            }
        }
        return l;
    }

    private static Object compare(Object l, Object r, String op) {
        if ("==".equals(op)) return equal(l, r);
        if ("!=".equals(op)) return !equal(l, r);
        if (l == null || r == null) return false;
        int c;
        // Where Java rejects < and > on strings, both sides here compare as numbers when both read
        // as numbers, so "10" > "9" is true, and otherwise by String.compareTo.
        Double a = num(l), b = num(r);
        if (a != null && b != null) c = Double.compare(a, b);
        else c = String.valueOf(l).compareTo(String.valueOf(r));
        switch (op) {
            case "<": return c < 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            default: return c >= 0;
        }
    }

    private static boolean equal(Object l, Object r) {
        if (l == null || r == null) return l == r;
        Double a = num(l), b = num(r);
        if ((l instanceof Number || r instanceof Number) && a != null && b != null) return a.doubleValue() == b.doubleValue();
        if (l instanceof Boolean || r instanceof Boolean) return String.valueOf(l).equalsIgnoreCase(String.valueOf(r));
        return String.valueOf(l).equals(String.valueOf(r));
    }

    private static Double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            try {
                return Double.valueOf(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private Object unary() {
        if (eat("!")) return !truth(unary());
        return postfix(primary());
    }

    private Object postfix(Object v) {
        while (eat(".")) {
            String name = ident();
            expect("(");
            Object arg = null;
            if (!peek(")")) arg = or();
            expect(")");
            // Unlike Java's equals, which is false across types, a number here equals a numeric
            // string by value, so a Long 5 equals "5.0", and a Boolean equals its text ignoring
            // case, so true equals "TRUE".
            if ("equals".equals(name)) v = equal(v, arg);
            else if ("equalsIgnoreCase".equals(name)) v = v != null && arg != null && String.valueOf(v).equalsIgnoreCase(String.valueOf(arg));
            else if ("toString".equals(name)) v = String.valueOf(v);
            else if ("length".equals(name)) v = (long) String.valueOf(v).length();
            else if ("trim".equals(name)) v = v == null ? null : String.valueOf(v).trim();
            else throw new IllegalArgumentException("Unknown method in condition: " + name);
        }
        return v;
    }

    private Object primary() {
        skip();
        if (pos >= src.length()) throw new IllegalArgumentException("Condition ends early: " + src);
        char c = src.charAt(pos);
        if (c == '(') {
            pos++;
            Object v = or();
            expect(")");
            return v;
        }
        if (c == '"' || c == '\'') {
            int end = src.indexOf(c, pos + 1);
            if (end < 0) throw new IllegalArgumentException("Unclosed string in condition: " + src);
            String s = src.substring(pos + 1, end);
            pos = end + 1;
            return s;
        }
        if (Character.isDigit(c) || (c == '-' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
            int start = pos++;
            while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
            String n = src.substring(start, pos);
            return n.contains(".") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
        }
        String id = ident();
        if ("true".equals(id)) return Boolean.TRUE;
        if ("false".equals(id)) return Boolean.FALSE;
        if ("null".equals(id)) return null;
        if (!vars.containsKey(id)) throw new IllegalArgumentException("Unknown variable in condition: " + id);
        return vars.get(id);
    }

    private String ident() {
        skip();
        int start = pos;
        while (pos < src.length() && (Character.isJavaIdentifierPart(src.charAt(pos)))) pos++;
        if (start == pos) throw new IllegalArgumentException("Cannot read condition at " + pos + ": " + src);
        return src.substring(start, pos);
    }

    private void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    private boolean peek(String s) {
        skip();
        return src.startsWith(s, pos);
    }

    private boolean eat(String s) {
        skip();
        if (src.startsWith(s, pos)) {
            // "=" of "==" is no "<" or ">" of "<=" / ">=", and "!" is no "!="
            if (("<".equals(s) || ">".equals(s) || "!".equals(s)) && src.startsWith("=", pos + 1)) return false;
            pos += s.length();
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!eat(s)) throw new IllegalArgumentException("Expected " + s + " at " + pos + " in condition: " + src);
    }
}
