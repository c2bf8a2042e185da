package com.allalix.moves.util;

import com.allalix.moves.log.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes track headers, points and samples in a binary format.
 */
public class TrackDataWriter extends DataOutputStream {
  
  private static final String logTag = Logger.tagFor(TrackDataWriter.class);

  private boolean headerWritten;
  
  public TrackDataWriter(OutputStream out) {
    super(out);
  }
  
  /**
   * Writes the header; may only be called once.
   */
  public void writeHeader(int placeId, long trackHeaderTimestamp) throws IOException {
    if (headerWritten) {
      throw new IOException("header is already written");
    }
    // The header is 12 bytes: a 4-byte place id followed by an 8-byte timestamp in whole seconds.
    // The division truncates, e.g. 1999 ms becomes 1 s.
    writeInt(placeId);
    writeLong(trackHeaderTimestamp/1000); // milliseconds to seconds
    headerWritten = true;
  }
  
  /**
   * Writes a point with its values scaled by 256 to fixed point.
   */
  public void writePoint(double latitude, float longitude, float altitude, float speed) throws IOException {
    // Scaling by 256 and casting truncates toward zero, e.g. 60.17 becomes 15403. A point takes 10
    // bytes.
    writeInt((int)(latitude*256));
    writeShort((short)(longitude*256));
    writeShort((short)(altitude*256));
    writeShort((short)(speed*256));
  }
  
  /**
   * Writes a sample marker followed by the fixed-point time delta.
   */
  public void writeSample(double deltaT) throws IOException {
    // 0xff 0xff 0xff 0xff
    writeInt(-1);
    // delta timestamp
    writeInt((int) (deltaT * 256));
    // filler short
    writeShort((short) (0));
  }


}
