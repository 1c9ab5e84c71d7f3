package com.obvavik.mail;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.util.Locale;

/**
 * The mail domains that this server receives mail for: the configured email domain, the website
 * address, and, with the email domain "pshosts", the hosts of the groups.
 */
final class MailHosts {

  private MailHosts() {
  }

  /**
   * @param recipient The address of a recipient.
   * @param db        The database.
   *
   * @return whether mail to this address is for this server.
   *
   * @throws QueryFailedException If the hosts could not be read.
   */
  static boolean isValid(String recipient, Database db) throws QueryFailedException {
    // The domain is whatever follows the last '@'; an address without '@' is never for this
    // server.
    int at = recipient.lastIndexOf('@');
    if (at < 0) return false;
    // Lower-casing with Locale.ROOT keeps the comparison independent of the server locale.
    String domain = recipient.substring(at + 1).toLowerCase(Locale.ROOT);
    String configured = GlobalSettings.getString("emailDomain", "");
    // With "pshosts" only the group hosts and their aliases count; the other settings are ignored.
    if ("pshosts".equals(configured)) {
      return DatabaseQuery.getHostByName(db, domain) != null || DatabaseQuery.getHostByAlias(db, domain) != null;
    }
    return domain.equalsIgnoreCase(configured) || domain.equalsIgnoreCase(GlobalSettings.getString("emailSenderDomain", ""))
        || domain.equalsIgnoreCase(GlobalSettings.getWebsiteAddress());
  }

}
