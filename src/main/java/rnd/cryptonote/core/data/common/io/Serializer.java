package rnd.cryptonote.core.data.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Common serialization interface.
 *
 * @param <T> type of object to serialize.
 */
public interface Serializer<T> {

  /**
   * Serializes input object to given stream.
   *
   *
   * @param object object to serialize.
   * @param out    output stream to write data to.
   * @param context serialization context of data.
   * @throws java.io.IOException when something goes wrong.
   */
  void serialize(T object, OutputStream out, SerializationContext context) throws IOException;
}
