package com.obvavik.base.mail;

import com.obvavik.base.mail.dkim.DKIMSigner;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.jspecify.annotations.Nullable;

/**
 * A MIME message that keeps the Message-ID it is given and, when it has a signer, is sent with a
 * DKIM signature.
 */
public final class PSMimeMessage extends MimeMessage {

  private final @Nullable DKIMSigner signer;

  private @Nullable String messageId;

  /**
   * @param session the mail session
   * @param signer  the DKIM signer, <code>null</code> to send the message unsigned
   */
  public PSMimeMessage(Session session, @Nullable DKIMSigner signer) {
    super(session);
    this.signer = signer;
  }

  /**
   * @param messageId the Message-ID, with its angle brackets, kept when the message is saved
   */
  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  @Override
  protected void updateMessageID() throws MessagingException {
    // MimeMessage calls this when changes are saved. The given Message-ID is set instead of a
    // generated one, and without one the default behaviour is kept.
    if (this.messageId != null) {
      setHeader("Message-ID", this.messageId);
    } else {
      super.updateMessageID();
    }
  }

  /**
   * Writes the message, preceded by its DKIM-Signature header when there is a signer.
   */
  @Override
  public void writeTo(OutputStream out, String @Nullable [] ignoreList) throws IOException, MessagingException {
    if (this.signer == null) {
      super.writeTo(out, ignoreList);
      return;
    }
    // The message is written once into memory, so the bytes that are signed are the bytes that are
    // sent.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    super.writeTo(buffer, ignoreList);
    byte[] message = buffer.toByteArray();
    try {
      // The DKIM-Signature header goes before all other headers. Signing happens before anything
      // is written, so a signing failure leaves out untouched.
      out.write(this.signer.sign(message).getBytes(StandardCharsets.US_ASCII));
    } catch (GeneralSecurityException ex) {
      // Wrapped so that writeTo callers see a mail error.
      throw new MessagingException("Unable to sign message with DKIM", ex);
    }
    out.write(message);
  }

}
