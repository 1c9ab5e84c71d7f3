package com.obvavik.base.security;

import com.obvavik.base.logback.SecurityLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A java client for the clamav daemon. It allows sending data as a stream
 * to clamav for scanning and receive results.
 *
 */
public final class ClamAVClient implements MalwareScanner {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClamAVClient.class);

  /**
   * Buffer size for streams to send to ClamAV
   */
  private static final int CHUNK_SIZE = 2048;
  /**
   * The default timeout in milliseconds used when opening a connection to
   * clamav. (2 seconds)
   */
  private static final int CONNECTION_TIMEOUT_MS = 2000;
  /**
   * Timeout in milliseconds to read the scan result from clamav. (5 minutes)
   */
  private static final int READ_TIMEOUT_MS = 300000;
  /**
   * Default clamav port
   */
  public static final int DEFAULT_PORT = 3310;

  private final String hostname;
  private final int port;

  public enum Command {

    INSTREAM,
    PING,
    VERSION,
    STATS;

    /** Return the bytes corresponding to this command. */
    byte[] toBytes() {
      // The "z" prefix and the trailing NUL select clamd's NUL-terminated command form.
      return ("z" + this.name() + "\0").getBytes();
    }
  }

  /**
   * Constructor using the default port.
   *
   * @param hostname The name of the host to send to
   */
  public ClamAVClient(String hostname) {
    this.hostname = hostname;
    this.port = DEFAULT_PORT;
  }

  /**
   * @param hostname The name of the host to send to
   * @param port     The port to use to send to
   */
  public ClamAVClient(String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
  }

  @Override
  public boolean isAvailable() {
    return ping();
  }

  @Override
  public ScanResult scan(InputStream inputStream) throws IOException {
    try (Socket socket = new Socket()) {
      socket.connect(new java.net.InetSocketAddress(this.hostname, this.port), CONNECTION_TIMEOUT_MS);
      // Reads wait up to five minutes because clamd replies only after it has scanned the whole
      // stream.
      socket.setSoTimeout(READ_TIMEOUT_MS);
      try (OutputStream outStream = new BufferedOutputStream(socket.getOutputStream())) {
        // Send INSTREAM command
        outStream.write(Command.INSTREAM.toBytes());
        outStream.flush();

        byte[] chunk = new byte[CHUNK_SIZE];
        int read;

        try (InputStream inStream = socket.getInputStream()) {
          // Send stream chunks
          while ((read = inputStream.read(chunk)) >= 0) {
            // Signal chunk size (4 bytes)
            byte[] chunkSize = ByteBuffer.allocate(4).putInt(read).array();
            outStream.write(chunkSize);
            // Write chunk
            outStream.write(chunk, 0, read);

            // If the server wants to interrupt
            // let's read what it has to say.
            if (inStream.available() > 0) {
              byte[] reply = inStream.readAllBytes();
              throw new IOException("Scan error, Reply from server: " + new String(reply, StandardCharsets.UTF_8));
            }
          }
          // signal end of chunks
          outStream.write(new byte[]{0, 0, 0, 0});
          outStream.flush();
          // Read all responses
          return parseResults(new String(inStream.readAllBytes()).trim());
        }
      }
    }
  }

  /**
   * Parse result from clamav
   *
   * @param response the response from clamav
   * @return the scan results
   */
  private ScanResult parseResults(@Nullable String response) {
    if (response == null || response.isEmpty()) {
      return new ScanResult(ScanResult.Status.ERROR, "");
    }
    if ("stream: OK".equals(response)) {
      return new ScanResult(ScanResult.Status.OK, response);
    }
    // check for virus
    if (response.endsWith("FOUND")) {
      // "stream: Eicar-Test FOUND" gives the signature "Eicar-Test", between the "stream:" prefix
      // and the space before FOUND.
      String signature = response.substring("stream:".length(), response.lastIndexOf("FOUND") - 1).trim();
      return new ScanResult(ScanResult.Status.VIRUS_FOUND, response, signature);
    }
    // Not OK => problem
    if (response.endsWith("ERROR")) {
      return new ScanResult(ScanResult.Status.ERROR, response);
    }

    // Unrecognised response, better assume we have a virus
    return new ScanResult(ScanResult.Status.VIRUS_FOUND, response);
  }

  /**
   * The ping command sends a PING to clamav. The return value signifies if the
   * connection has been successful, or not.
   *
   * @return true if the connection was successful, false otherwise
   */
  public boolean ping() {
    try {
      String response = this.sendCommand(Command.PING);
      // Any exception, including connection timeouts, makes the ping return false, so isAvailable
      // never throws.
      return response.trim().equalsIgnoreCase("PONG");
    } catch (Exception ex) {
      // Apparently, we can't connect
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Unable to ping ClamAV", ex.getMessage());
      return false;
    }
  }

  /**
   * Presents the version of clamav running.
   *
   * @return The string returned by clamav
   * @throws IOException on error
   */
  public String version() throws IOException {
    return this.sendCommand(Command.VERSION).trim();
  }

  /**
   * Returns the statistics from clamav.
   *
   * @return The string returned by clamav
   * @throws IOException on error
   */
  public String stats() throws IOException {
    return this.sendCommand(Command.STATS).trim();
  }


  /**
   * Sends a command to clamav, and returns the output as a String.
   */
  private String sendCommand(Command command) throws IOException {
    StringWriter response = new StringWriter();
    try (Socket socket = new Socket()) {
      socket.connect(new java.net.InetSocketAddress(this.hostname, this.port), CONNECTION_TIMEOUT_MS);
      socket.setSoTimeout(READ_TIMEOUT_MS);
      try (DataOutputStream dos = new DataOutputStream(socket.getOutputStream())) {
        dos.write(command.toBytes());
        dos.flush();
        InputStream is = socket.getInputStream();
        // Read the raw bytes that were received from ClamAV
        byte[] buffer = new byte[CHUNK_SIZE];
        int read = CHUNK_SIZE;
        // The loop goes on only while the buffer is filled, so a shorter read counts as the end of
        // the reply.
        while (read == CHUNK_SIZE) {
          try {
            read = is.read(buffer);
          } catch (IOException ex) {
            // We were unable to read through the buffer. This should normally not happen
            // Simply log the error and exit the loop
            LOGGER.error("Error reading result from socket", ex);
            // A read failure ends the loop, so the caller gets whatever was read before it.
            break;
          }
          // end of stream
          if (read == -1) break;
          response.write(new String(buffer, 0, read));
        }
      }
    }
    return response.toString();
  }

}
