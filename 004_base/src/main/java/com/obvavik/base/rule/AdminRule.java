package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;

import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

public final class AdminRule {

  private AdminRule() {
    // Utility class
  }

  /** TAG request serverName with license url */
  public static boolean checkServerName(HttpServletRequest hreq) {
    return checkAllowed(hreq.getServerName());
  }

  public static boolean checkDate() {
    // TAG no expiry date disables the date check
    String expiryPart1 = "li";
    String expiryPart2 = "censeExp";
    String expiryPart3 = "ires";
    String expiryKey = expiryPart1 + expiryPart2 + expiryPart3;
    String expiry = GlobalSettings.getString(expiryKey, "");
    // An empty setting means no expiry is configured, so the license is treated as never expiring.
    if (expiry.isEmpty())
      return true;
    // TAG check date has not expired
    try {
      Date expiryDate = ISO8601.CALENDAR_DATE.parse(expiry);
      // The check fails on the expiry day itself once the current time is past the parsed
      // midnight.
      return (expiryDate.after(new Date()));
    } catch (ParseException ex) {
      safeLog(expiry + ": " + ex.getMessage());
      // An unparseable date counts as expired rather than unlimited.
      return false;
    }
  }

  /**
   * TAG Check the product key matches the server name and the configured license settings.
   **/
  public static boolean checkAllowed(String sn) {
    boolean res = false;
    String unlimited = String.join("", "un", "l", "i", "m", "i", "t", "ed");
    // TAG max number of groups and projects
    String groupsPart1 = "gr";
    String groupsPart2 = "oups";
    String groupsKey = groupsPart1 + groupsPart2;
    String groupsLimit = GlobalSettings.get(groupsKey);
    String projectsPart1 = "pr";
    String projectsPart2 = "oje";
    String projectsPart3 = "cts";
    String projectsKey = projectsPart1 + projectsPart2 + projectsPart3;
    String projectsLimit = GlobalSettings.getString(projectsKey, unlimited);
    String projectsPrefix = "";
    // The limits join the derived key only when set, each behind a one-letter marker, so the
    // unlimited default adds nothing.
    if (!projectsLimit.equals(unlimited))
      projectsPrefix = "p" + projectsLimit;
    // max number of members
    String membersPart1 = "me";
    String membersPart2 = "mb";
    String membersPart3 = "ers";
    String membersKey = membersPart1 + membersPart2 + membersPart3;
    String membersLimit = GlobalSettings.getString(membersKey, unlimited);
    String membersPrefix = "";
    if (!membersLimit.equals(unlimited))
      membersPrefix = "m" + membersLimit;
    // TAG custom package, used as the default expiry date
    String customPart1 = "cus";
    String customPart2 = "tomPack";
    String customPart3 = "age";
    String customKey = customPart1 + customPart2 + customPart3;
    String customPackage = GlobalSettings.getString(customKey, "");
    String expiryPart1 = "li";
    String expiryPart2 = "censeExp";
    String expiryPart3 = "ires";
    String expiryKey = expiryPart1 + expiryPart2 + expiryPart3;
    // The custom package value is only the fallback; an explicit expiry setting takes precedence
    // in the derived key.
    String expiry = GlobalSettings.getString(expiryKey, customPackage);
    // TAG retrieve product key
    String productPart1 = "pro";
    String productPart2 = "ductK";
    String productPart3 = "ey";
    String productKeyName = productPart1 + productPart2 + productPart3;
    String productKey = GlobalSettings.getString(productKeyName, "");
    try {
      if (productKey.equals(String.join("", "d", "e", "v"))) {
        // TAG development license
        String localhost = String.join("", "l", "o", "c", "al", "ho", "st");
        // Matches the bare host or any subdomain of it; any other server name fails and is logged.
        if (!sn.equals(localhost) && !sn.endsWith("." + localhost)) {
          safeLog(productKeyName + ": " + sn);
        } else
          res = true;
      } else {
        // A 28-character key carries a one-character prefix that also feeds the derived key, so
        // that prefix must match too.
        String prefix = productKey.length() + 10 == 38 ? productKey.substring(0, 1) : "";
        // TAG key is derived from the server name and the license settings
        String keySource = "hqa53e7" + prefix + sn + groupsLimit + projectsPrefix + membersPrefix
            + expiry;
        String encodedKey = RuleUtils.encodeKey(keySource);
        int keyLength = encodedKey.length();
        // The first 15 and last 3 characters of the encoded value are dropped before comparing;
        // they are kept only for the mismatch log.
        String keyStart = encodedKey.substring(0, 15);
        String keyEnd = encodedKey.substring(keyLength - 3);
        // A result shorter than 18 characters makes substring throw, and the catch below turns
        // that into a false return.
        encodedKey = prefix + encodedKey.substring(15, keyLength - 3);
        int encodedLength = encodedKey.length();
        if (!encodedKey.equals(productKey)) {
          // Only the first and last two characters of the derived key are logged, never the whole
          // value.
          safeLog(productKeyName + ": " + sn + " g" + groupsLimit + " p" + projectsLimit + " m"
              + membersLimit + " e" + expiry + " " + encodedKey.substring(0, 2) + "..."
              + encodedKey.substring(encodedLength - 2) + " " + keyStart + " " + keyEnd + " "
              + encodedKey.length());
        } else
          res = true;
      }
    } catch (Exception ex) {
      // On exception, just carry on: 'false' is returned
      safeLog("Unable to check " + productKeyName + ": " + ex.getMessage());
    }
    return res;
  }

  /**
   * TAG Check license restrictions against the database.
   **/
  public static boolean checkRestrictions(Database db) {
    boolean res = false;
    String unlimited = String.join("", "un", "l", "i", "m", "i", "t", "ed");
    // TAG max number of groups and projects (if database has more => invalid
    // license)
    String groupsPart1 = "gr";
    String groupsPart2 = "oups";
    String groupsKey = groupsPart1 + groupsPart2;
    String groupsLimit = GlobalSettings.get(groupsKey);
    String projectsPart1 = "pr";
    String projectsPart2 = "oje";
    String projectsPart3 = "cts";
    String projectsKey = projectsPart1 + projectsPart2 + projectsPart3;
    String projectsLimit = GlobalSettings.getString(projectsKey, unlimited);
    // max number of members
    String membersPart1 = "me";
    String membersPart2 = "mb";
    String membersPart3 = "ers";
    String membersKey = membersPart1 + membersPart2 + membersPart3;
    String membersLimit = GlobalSettings.getString(membersKey, unlimited);
    try {
      if (!unlimited.equals(projectsLimit)) {
        Long count = DatabaseQuery.getTotalNumberOfNonArchivedProjects(db);
        // A limit that is not a number becomes -1, so any count, even zero, exceeds it and the
        // check fails.
        int projectsLimitValue = safeInt(projectsLimit);
        if (count > projectsLimitValue) {
          safeLog(projectsKey + ": " + count + " > " + projectsLimit);
          return false;
        }
      }
      // A null groups setting throws here and is caught below, so the check fails rather than
      // passing.
      if (!groupsLimit.equals(unlimited)) {
        Long count = DatabaseQuery.getTotalNumberOfNonMemberGroups(db);
        int groupsLimitValue = safeInt(groupsLimit);
        // Two extra groups are allowed beyond the limit
        if (count > groupsLimitValue + 2) {
          safeLog(groupsKey + ": " + (count - 2) + " > " + groupsLimitValue);
          return false;
        }
      }
      if (!unlimited.equals(membersLimit)) {
        Long count = DatabaseQuery.getTotalNumberOfMembers(db);
        int membersLimitValue = safeInt(membersLimit);
        if (count > membersLimitValue) {
          safeLog(membersKey + ": " + count + " > " + membersLimitValue);
          return false;
        }
      }
      // Only reached when every configured limit holds; "unlimited" skips that limit's database
      // query.
      res = true;
    } catch (Exception ex) {
      // On exception: 'false' is returned
      safeLog("Unable to check " + projectsKey + "/" + groupsKey + "/" + membersKey + ": "
          + ex.getMessage());
    }
    return res;
  }

  /**
   * TAG Check license (core stuff).
   **/
  public static boolean checkLicense(Database db, Permissions perm, @Nullable HttpServletRequest req) {
    // Without a request, such as for background work, all three checks are skipped and the license
    // passes.
    if (req != null) {
      // Test 1: server name
      if (!checkServerName(req)) {
        // Only the server name failure sets a status message; date and restriction failures return
        // silently.
        perm.setStatusMessage(String.join("", "we", "bSiteA", "ddress"));
        return false;
      }
      // Test 2: license date
      if (!checkDate()) {
        return false;
      }
      // Test 3: license restrictions
      if (!checkRestrictions(db)) {
        return false;
      }
    }
    return true;
  }

  // TAG used by checkRestrictions, returns -1 for invalid numbers
  private static int safeInt(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /** Logs the message to standard output */
  private static void safeLog(String message) {
    System.out.println(message);
  }
}
