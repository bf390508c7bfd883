package rnd.cryptonote.core.data.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserialization context: set of available deserializers and logic to use them.
 */
public class DeserializationContext {

  private final Map<Class, Deserializer<?>> deserializerMap;

  private DeserializationContext(Map<Class, Deserializer<?>> deserializerMap) {
    this.deserializerMap = deserializerMap;
  }

  public static class ContextBuilder {
    private final Map<Class, Deserializer<?>> deserializerMap = new HashMap<Class, Deserializer<?>>();

    public ContextBuilder addDeserializer(Class type, Deserializer<?> deserializer) {
      deserializerMap.put(type, deserializer);
      return this;
    }

    public DeserializationContext createContext() {
      return new DeserializationContext(deserializerMap);
    }

    public ContextBuilder use(DeserializationContext deserializationContext) {
      deserializerMap.putAll(deserializationContext.deserializerMap);
      return this;
    }
  }

  public static ContextBuilder createContextBuilder() {
    return new ContextBuilder();
  }

  /**
   * Returns deserializer for given type.
   * @param type deserialized object type.
   * @param <T> inferred type.
   * @return deserializer for type.
   * @throws java.io.IOException when no deserializer for requested type is present.
   */
  @SuppressWarnings({"unchecked"})
  public <T> Deserializer<T> getDeserializer(Class<T> type) throws IOException {
    Deserializer<?> deserializer = deserializerMap.get(type);
    if (deserializer == null) throw new IOException("Cannot find deserializer for type: " + type);
    return (Deserializer<T>) deserializer;
  }

  /**
   * Deserializes type T object from input stream.
   * @param inputStream stream to read serialized object from.
   * @param type object type.
   * @param <T> inferred deserialized object type.
   * @return deserialized object.
   * @throws java.io.IOException when cannot deserialize object.
   */
  public <T> T readObject(InputStream inputStream, Class<T> type) throws IOException {
    Deserializer<T> deserializer = getDeserializer(type);
    return deserializer.deserialize(inputStream, this);
  }
}
