/*
 * Maps exact classes to serializers and sends writes through them. A ContextBuilder collects the
 * registrations, and the built context passes itself to each serializer so that nested values are
 * written through the same map.
 */
package rnd.cryptonote.core.data.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serialization context contains set of serializers.
 */
public class SerializationContext {

  private final Map<Class, Serializer<?>> serializerMap;

  private SerializationContext(Map<Class, Serializer<?>> serializerMap) {
    this.serializerMap = serializerMap;
  }

  public static ContextBuilder createContextBuilder() {
    return new ContextBuilder();
  }

  public static class ContextBuilder {
    /**
     * createContext hands this map over without copying it, so registrations made on the builder
     * afterwards also appear in contexts it has already built.
     */
    private Map<Class, Serializer<?>> serializerMap = new HashMap<Class, Serializer<?>>();

    public ContextBuilder addSerializer(Class type, Serializer<?> serializer) {
      // A second registration for the same class replaces the first.
      serializerMap.put(type, serializer);
      return this;
    }

    public SerializationContext createContext() {
      return new SerializationContext(serializerMap);
    }

    public ContextBuilder use(SerializationContext serializationContext) {
      // Entries copied from the other context overwrite matching ones added earlier, and later
      // addSerializer calls overwrite these in turn.
      this.serializerMap.putAll(serializationContext.serializerMap);
      return this;
    }
  }

  @SuppressWarnings({"unchecked"})
  public <T> Serializer<T> getSerializer(Class type) throws IOException {
    // Lookup is by exact class, with no search of superclasses or interfaces.
    Serializer serializer = serializerMap.get(type);
    if (serializer == null) {
      throw new IOException("Cannot serialize object of type: " + type + ", serializer not found.");
    }
    return serializer;
  }

  /**
   * Writes input object using serializer registered to its class.
   *
   * @param obj  object to write.
   * @param outputStream output stream.
   * @param <T>  object type.
   * @throws java.io.IOException when object cannot be serialized.
   */
  public <T> void writeObject(T obj, OutputStream outputStream) throws IOException {
    // Uses the runtime class, so a subclass with no serializer of its own fails here even if its
    // parent has one; a null obj throws NullPointerException.
    getSerializer(obj.getClass()).serialize(obj, outputStream, this);
  }

  /**
   * Lets a caller pick the serializer by a declared type, such as a registered supertype of obj.
   */
  public <T> void writeObject(Object obj, Class<T> type, OutputStream out) throws IOException {
    Serializer<T> serializer = getSerializer(type);
    // The cast is unchecked, so the type of obj is not verified at this point.
    serializer.serialize((T) obj, out, this);
  }

}
