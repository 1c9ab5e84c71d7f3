package com.obvavik.base.mfa.sms;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.model.Authenticator;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * Stores a phone number.
 */
public final class PhoneNumber implements Serializable {

  /**
   * The E164 international format for phone numbers.
   */
  private final String number;

  /**
   * Creates a new phone number.
   * @param number the phone number in the E164 format.
   */
  private PhoneNumber(String number) {
    this.number = number;
  }

  /**
   * Normalises any accepted input to E.164, so two spellings of one number compare equal, for
   * example "+61 2 9999 0000" and "+61299990000".
   */
  public static PhoneNumber of(@Nullable String number) throws InvalidPhoneNumber {
    try {
      if (number == null) {
        throw new InvalidPhoneNumber("null");
      }
      PhoneNumberUtil util = PhoneNumberUtil.getInstance();
      // The region hint is "UNSPECIFIED", so in practice only numbers with a leading "+" and
      // country code are expected to parse.
      Phonenumber.PhoneNumber x = util.parse(number, Phonenumber.PhoneNumber.CountryCodeSource.UNSPECIFIED.name());

      // E.164 format of this number
      String e164 = util.format(x, PhoneNumberUtil.PhoneNumberFormat.E164);
      return new PhoneNumber(e164);
    } catch (NumberParseException ex) {
      // Parse errors are rethrown as InvalidPhoneNumber so callers handle one exception type.
      throw new InvalidPhoneNumber(ex.getMessage());
    }
  }

  /**
   * Retrieves the phone number from the authenticator data.
   * @param authenticator an authenticator linked to a phone number
   * @return the phone number
   * @throws InvalidPhoneNumber if the phone number isn't valid
   */
  public static PhoneNumber fromAuthenticator(Authenticator authenticator) throws InvalidPhoneNumber {
    return PhoneNumber.of(ConfidentialData.getData(authenticator));
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash rest only on the E.164 string.
    if (o == null || getClass() != o.getClass()) return false;
    PhoneNumber that = (PhoneNumber) o;
    return this.number.equals(that.number);
  }

  @Override
  public int hashCode() {
    return this.number.hashCode();
  }

  @Override
  public String toString() {
    return this.number;
  }
}
