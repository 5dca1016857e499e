package se.dorvavik.visneto.common;

import java.util.Arrays;

public class NullSafe {


    /**
     * Null safe equals method, comparing the objects pairwise.
     *
     * @param objects list of objects, in pairs
     * @return true if every pair is equal (two nulls are equal), also when empty
     */
    public static boolean equals(Object... objects) {
        // Expects an even number of arguments. An odd count throws ArrayIndexOutOfBoundsException
        // at the last one. Arrays are compared with equals, meaning by identity.
        for (int i = 0; i < objects.length; i += 2) {
            boolean equal = objects[i] == null ? objects[i + 1] == null : objects[i].equals(objects[i + 1]);
            if (equal == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Arrays are compared by content, and Object arrays deeply. Different component types give
     * false. When first is an array, second must be non-null.
     */
    public static <T> boolean areEqual(T first, T second) {
        if (first == null) {
            return second == null;
        }

        if (first.getClass().isArray()) {
            if (first.getClass().getComponentType() != second.getClass().getComponentType())
                return false;
            if (first instanceof int[]) return Arrays.equals((int[]) first, (int[]) second);
            if (first instanceof long[]) return Arrays.equals((long[]) first, (long[]) second);
            if (first instanceof char[]) return Arrays.equals((char[]) first, (char[]) second);
            if (first instanceof byte[]) return Arrays.equals((byte[]) first, (byte[]) second);
            if (first instanceof short[]) return Arrays.equals((short[]) first, (short[]) second);
            if (first instanceof double[]) return Arrays.equals((double[]) first, (double[]) second);
            if (first instanceof float[]) return Arrays.equals((float[]) first, (float[]) second);
            if (first instanceof boolean[])
                return Arrays.equals((boolean[]) first, (boolean[]) second);
            return Arrays.deepEquals((Object[]) first, (Object[]) second);
        }
        return first.equals(second);
    }

    /**
     * Null safe hash code method.
     *
     * @param objects objects to generate hash code for
     * @return return a hash or zero if empty
     */
    public static int hashCode(Object... objects) {
        int hashCode = 0;
        for (Object o : objects) {
            // XOR ignores order, and an equal pair cancels out: hashCode(a, a) is 0.
            hashCode ^= o == null ? 0 : o.getClass().isArray() ? arrayHashCode(o) : o.hashCode();
        }
        return hashCode;
    }

    private static int arrayHashCode(Object array) {
        // Only byte[] and Object arrays are supported. Other primitive arrays fail the cast with
        // ClassCastException.
        if (array.getClass().getComponentType() == Byte.TYPE)
            return Arrays.hashCode((byte[]) array);
        else
            return Arrays.hashCode((Object[]) array);
    }

    /**
     * Checks whether both objects have the same class.
     *
     * @param one object one
     * @param two object two
     * @return boolean
     */
    public static boolean sameClass(Object one, Object two) {
        // one must be non-null. A null two gives false.
        return two != null && one.getClass() == two.getClass();
    }

    /**
     * When not sure whether a long-value is boxed or unboxed. If boxed with null value we return zero.
     *
     * @param l value
     * @return long value or zero
     */
    public static long unwrap(Long l) {
        return l == null ? 0 : l;
    }

}
