// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.persistence;

/** A stored value type; P is the primitive form kept on disk, C the form the caller sees. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<Float, Float> FLOAT = new Primitive<>(Float.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>() {
        @Override public Class<Byte> getPrimitiveType() { return Byte.class; }
        @Override public Class<Boolean> getComplexType() { return Boolean.class; }
        @Override public Byte toPrimitive(Boolean complex) { return (byte) (complex ? 1 : 0); }
        @Override public Boolean fromPrimitive(Byte primitive) { return primitive != 0; }
    };

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    /**
     * Here toPrimitive and fromPrimitive take only the value, while Bukkit's also take a
     * PersistentDataAdapterContext.
     */
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
        @Override public T toPrimitive(T complex) { return complex; }
        @Override public T fromPrimitive(T primitive) { return primitive; }
    }
}
