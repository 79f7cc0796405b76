package il.co.ralvirex.fix;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The codec shared by every FIX message, group and component: an ordered map of field name to
 * value, and one text form for all of them.
 *
 * Text form: each field is "Name=value|". A repeating group is "Name[]=count|" followed by its
 * entries (null slots skipped), each "#=fields|" followed by that many fields of the entry, so
 * groups nest to any depth. Values: Boolean Y/N, Timestamp as CUTCTimeStamp, CFIXBinary as hex,
 * numbers in Java's decimal form, anything else as its toString. In values, '\' '|' CR and LF are
 * written as \\ \| \r \n.
 *
 * A field's type comes from its class's public getX/setX/allocateX methods (found once per class
 * by reflection); text that names a field of unknown type keeps the value as a String, and a group
 * of unknown type as a CFIXObject[].
 */
public class CFIXObject {
    private static final Map<Class<?>, Map<String, Class<?>>> s_pFieldTypes = new ConcurrentHashMap<>();

    private final LinkedHashMap<String, Object> m_pFields = new LinkedHashMap<>();

    public CFIXObject() {}

    public Object getField(String name) { return m_pFields.get(name); }

    /** Stores value converted to the field's type (a String "12" becomes an Integer 12, etc.); null removes the field. */
    public void setField(String name, Object value) { set(name, coerce(value, fieldTypes(getClass()).get(name))); }

    public Set<String> fieldNames() { return Collections.unmodifiableSet(m_pFields.keySet()); }

    protected void set(String name, Object value) {
        if (value == null)
            m_pFields.remove(name);
        else
            m_pFields.put(name, value);
    }

    protected <T> T get(String name, Class<T> type) {
        Object v = m_pFields.get(name);
        if (v == null || type.isInstance(v))
            return type.cast(v);
        T converted = type.cast(coerce(v, type));
        m_pFields.put(name, converted);
        return converted;
    }

    protected <T> T[] allocate(String name, T[] group) {
        set(name, group);
        return group;
    }

    /** Makes this object a deep copy of src: same fields, own copies of groups and timestamps. */
    protected void copyFields(CFIXObject src) {
        m_pFields.clear();
        for (Map.Entry<String, Object> e : src.m_pFields.entrySet())
            m_pFields.put(e.getKey(), copyValue(e.getValue()));
    }

    /** Replaces all fields by those read from text (the toString form); false when text is not in that form. */
    protected boolean parseFields(String text) {
        LinkedHashMap<String, Object> prior = new LinkedHashMap<>(m_pFields);
        try {
            CFIXObject parsed = parse(text);
            m_pFields.clear();
            adopt(parsed);
            return true;
        }
        catch (RuntimeException ex) {
            m_pFields.clear();
            m_pFields.putAll(prior);
            return false;
        }
    }

    /** Sets every field of the untyped src through setField, so each takes this class's type. */
    public void adopt(CFIXObject src) {
        for (Map.Entry<String, Object> e : src.m_pFields.entrySet())
            setField(e.getKey(), e.getValue());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        encode(sb);
        return sb.toString();
    }

    protected void encode(StringBuilder sb) {
        for (Map.Entry<String, Object> e : m_pFields.entrySet()) {
            Object v = e.getValue();
            if (v instanceof CFIXObject[]) {
                int count = 0;
                for (CFIXObject entry : (CFIXObject[]) v)
                    if (entry != null) count++;
                sb.append(e.getKey()).append("[]=").append(count).append('|');
                for (CFIXObject entry : (CFIXObject[]) v) {
                    if (entry == null) continue;
                    sb.append("#=").append(entry.m_pFields.size()).append('|');
                    entry.encode(sb);
                }
            }
            else
                sb.append(e.getKey()).append('=').append(escape(format(v))).append('|');
        }
    }

    /** Reads the text form into an untyped object: String values, CFIXObject[] groups. */
    public static CFIXObject parse(String text) {
        CFIXObject o = new CFIXObject();
        int[] pos = { 0 };
        parseInto(o, text, pos, -1);
        return o;
    }

    private static void parseInto(CFIXObject o, String text, int[] pos, int count) {
        for (int n = 0; count < 0 ? pos[0] < text.length() : n < count; n++) {
            String name = readName(text, pos);
            String value = readValue(text, pos);
            if (name.endsWith("[]")) {
                CFIXObject[] group = new CFIXObject[Integer.parseInt(value)];
                for (int i = 0; i < group.length; i++) {
                    if (!readName(text, pos).equals("#"))
                        throw new IllegalArgumentException("group entry expected at " + pos[0]);
                    group[i] = new CFIXObject();
                    parseInto(group[i], text, pos, Integer.parseInt(readValue(text, pos)));
                }
                o.m_pFields.put(name.substring(0, name.length() - 2), group);
            }
            else
                o.m_pFields.put(name, value);
        }
    }

    private static String readName(String text, int[] pos) {
        int eq = text.indexOf('=', pos[0]);
        int bar = text.indexOf('|', pos[0]);
        if (eq <= pos[0] || (bar >= 0 && bar < eq))
            throw new IllegalArgumentException("field name expected at " + pos[0]);
        String name = text.substring(pos[0], eq);
        pos[0] = eq + 1;
        return name;
    }

    private static String readValue(String text, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int i = pos[0];
        for (; i < text.length() && text.charAt(i) != '|'; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        pos[0] = i + 1;
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '|') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String format(Object v) {
        if (v instanceof Boolean)
            return (Boolean) v ? "Y" : "N";
        return v.toString();
    }

    private static Object copyValue(Object v) {
        if (v instanceof Timestamp)
            return new Timestamp((Timestamp) v);
        if (v instanceof CFIXObject[]) {
            CFIXObject[] src = (CFIXObject[]) v;
            CFIXObject[] dst = (CFIXObject[]) Array.newInstance(src.getClass().getComponentType(), src.length);
            for (int i = 0; i < src.length; i++)
                if (src[i] != null) {
                    dst[i] = (CFIXObject) newInstance(dst.getClass().getComponentType());
                    dst[i].copyFields(src[i]);
                }
            return dst;
        }
        return v;
    }

    /** Converts v to type (null type: v as it is); throws IllegalArgumentException when it cannot. */
    protected static Object coerce(Object v, Class<?> type) {
        if (v == null || type == null || type.isInstance(v))
            return v;
        if (type.isArray() && v instanceof Object[]) {
            Object[] src = (Object[]) v;
            Object[] dst = (Object[]) Array.newInstance(type.getComponentType(), src.length);
            for (int i = 0; i < src.length; i++)
                dst[i] = coerce(src[i], type.getComponentType());
            return dst;
        }
        if (v instanceof CFIXObject && CFIXObject.class.isAssignableFrom(type)) {
            CFIXObject o = (CFIXObject) newInstance(type);
            o.adopt((CFIXObject) v);
            return o;
        }
        if (type == String.class)
            return format(v);
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Integer.class) return n.intValue();
            if (type == Long.class) return n.longValue();
            if (type == Double.class) return n.doubleValue();
            if (type == Timestamp.class) return new Timestamp(n.longValue());
        }
        String s = v.toString().trim();
        try {
            if (type == Integer.class) return Integer.valueOf(s);
            if (type == Long.class) return Long.valueOf(s);
            if (type == Double.class) return Double.valueOf(s);
        }
        catch (NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
        if (type == Boolean.class) {
            if (s.equals("Y") || s.equalsIgnoreCase("true") || s.equals("1")) return Boolean.TRUE;
            if (s.equals("N") || s.equalsIgnoreCase("false") || s.equals("0")) return Boolean.FALSE;
        }
        if (type == Timestamp.class) return new Timestamp(CUTCTimeStamp.parse(s));
        if (type == CFIXBinary.class) return CFIXBinary.fromHex(s);
        throw new IllegalArgumentException("cannot convert " + v.getClass().getSimpleName() + " to " + type.getSimpleName());
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getConstructor().newInstance();
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Field name to type for a class, from the public getX() / setX(v) / allocateX(n) methods of the
     * protocol classes in its ancestry (the classes nested in the same top-level class as its first
     * ancestor below CFIXObject); app subclasses' own methods are not fields.
     */
    private static Map<String, Class<?>> fieldTypes(Class<?> type) {
        Map<String, Class<?>> types = s_pFieldTypes.get(type);
        if (types != null)
            return types;
        types = new HashMap<>();
        Class<?> base = type;
        while (base != CFIXObject.class && base.getSuperclass() != CFIXObject.class)
            base = base.getSuperclass();
        Class<?> ns = outermost(base);
        for (Class<?> c = type; c != CFIXObject.class; c = c.getSuperclass()) {
            if (outermost(c) != ns)
                continue;
            for (Method m : c.getDeclaredMethods()) {
                if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()))
                    continue;
                String n = m.getName();
                Class<?>[] p = m.getParameterTypes();
                Class<?> t = null;
                if (n.startsWith("get") && p.length == 0) t = m.getReturnType();
                else if (n.startsWith("set") && p.length == 1) t = p[0];
                else if (n.startsWith("allocate") && p.length == 1 && p[0] == int.class) t = m.getReturnType();
                if (t == null || t == void.class)
                    continue;
                types.putIfAbsent(n.substring(n.startsWith("allocate") ? 8 : 3), box(t));
            }
        }
        s_pFieldTypes.put(type, types);
        return types;
    }

    private static Class<?> outermost(Class<?> c) {
        while (c.getEnclosingClass() != null)
            c = c.getEnclosingClass();
        return c;
    }

    private static Class<?> box(Class<?> t) {
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == double.class || t == float.class) return Double.class;
        if (t == boolean.class) return Boolean.class;
        return t;
    }
}
