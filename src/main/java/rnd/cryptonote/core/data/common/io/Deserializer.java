package rnd.cryptonote.core.data.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Common deserialization interface.
 *
 * @param <T> type of object to deserialize.
 */
public interface Deserializer<T> {

  /**
   * Deserializes objects from given stream.
   *
   * @param inputStream source of data.
   * @param context     deserialization context of data.
   * @return deserialized object.
   * @throws java.io.IOException when something goes wrong.
   */
  T deserialize(InputStream inputStream, DeserializationContext context) throws IOException;
}
