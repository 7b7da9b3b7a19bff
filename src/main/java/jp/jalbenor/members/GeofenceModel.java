/*
 * Holds one geofence's request ID and whether the device is inside it (ENTER) or outside it
 * (EXIT). It converts itself to and from a Base64 string using Java serialization, so it can be
 * stored as text. Without a state argument, the state starts as EXIT.
 */
package jp.jalbenor.members;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Geofenceのモデルクラス
 *
 */
public class GeofenceModel implements Serializable {

  /**
   * Must match the value in strings already stored, or deserialize fails with an
   * InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  /** リクエストID */
  private String requestId;

  /** ステータス */
  private State state;

  public GeofenceModel(String requestId, State state) {
    this.requestId = requestId;
    this.state = state;
  }

  public GeofenceModel(String requestId) {
    this.requestId = requestId;
    this.state = State.EXIT;
  }

  /**
   * Reverses serialize: decodes the Base64 text to bytes, then reads one object back. Input that
   * serialize did not produce fails with an exception instead of returning a model.
   */
  public static GeofenceModel deserialize(String serializedModel)
      throws IOException, ClassNotFoundException {

    byte[] binModel = Base64.decode(serializedModel, Base64.DEFAULT);
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(binModel));
    GeofenceModel model = (GeofenceModel) ois.readObject();
    ois.close();
    return model;
  }

  public String serialize() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(this);
    // Closing flushes the object stream, so the byte array is complete before it is encoded.
    oos.close();
    return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
  }

  public String getRequestId() {
    return requestId;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public enum State {
    /** 入場した状態 */
    ENTER,
    /** 退場した状態 */
    EXIT
  }
}
