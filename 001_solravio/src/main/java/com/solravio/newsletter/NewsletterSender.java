/*
 * Emails HTML newsletters to subscribers whose schedule mask matches the current time, as a daemon
 * job. prepare builds the sender address from the FROM_ADDRESS and FROM_NAME settings and is
 * expected to run before doWork. doWork creates a NewsletterJob that loads the subscription query
 * from the queries table, walks its rows and, for each matching mask, renders the configured
 * operation as the subscriber and mails the result. Failures on a single row are logged and the
 * loop continues; anything escaping the loop makes doWork report "FAIL".
 */
package com.solravio.newsletter;

import com.solravio.core.ServletContextHolder;
import com.solravio.core.UserContext;
import com.solravio.core.SqlUtil;
import com.solravio.core.CronMatcher;
import com.solravio.core.Operation;
import com.solravio.core.ValuePair;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.ActionBase;
import com.solravio.process.AbstractDaemonJob;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;

/**
 * Newsletter daemon. Reads the subscription list and sends
 * configured newsletters.  */
public class NewsletterSender extends AbstractDaemonJob {
   /**
    * Stays null when both settings are empty and is passed as is to sendMail.
    */
   private InternetAddress fromAddress = null;


   /**
    * Performs initialization specific for current job
    * @throws Exception if some settings are wrong of smth else
    */
   public void prepare() throws Exception {
      String fromEmail = getSetting("FROM_ADDRESS");
      String fromName = getSetting("FROM_NAME");
      if (!SqlUtil.isEmpty(fromName)) {
         // The display name is encoded as UTF-8 and used only together with the address.
         fromAddress = new InternetAddress(fromEmail, fromName, "UTF-8");
      } else if (!SqlUtil.isEmpty(fromEmail)) {
         fromAddress = new InternetAddress(fromEmail);
      }
   }

   public String doWork() throws Exception {
      logInfo("Newsletter sender started");
      try {
         NewsletterJob d = new NewsletterJob(this);
         d.processSubscriptions();
      } catch (Throwable t) {
         logError("Newsletter error", t);
         // Throwable is caught so that even errors end up as a "FAIL" status instead of
         // propagating out of the job.
         return "FAIL";
      }
      logInfo("Newsletter sender finished");
      return "OK";
   }

   
   static private class NewsletterJob {
      String name;
      NewsletterSender owner;

      public NewsletterJob(NewsletterSender owner) {
         this.owner = owner;
      }
   
      private void sendNewsletter(String entityName,
                                 String operID, String newsletterName,
                                 String emailAddress,
                                 final String userName,
                                 final String language) throws Exception {
         DatabaseSession db = owner.getDatabase();
         StringWriter output = new StringWriter();
         // A stored "current-role-list" preference is used as is; otherwise the user's roles from
         // user_roles are formatted as an IN clause, and a user with no roles ("()") is treated as
         // Guest.
         String myCurRoleList = SqlUtil.getUserPreference(db, userName, "current-role-list");
         if (myCurRoleList == null) {
            myCurRoleList = SqlUtil.toInClause(
               (String[])SqlUtil.readColumnAsArray(db,
                  "select role_name from user_roles where user_name = '"
                  + SqlUtil.escapeSql(db, userName) + "'", new String[] {}));
            if ("()".equals(myCurRoleList)) {
               myCurRoleList = "('Guest')";
            }
         }
         final String myCurRoleList1 =
            myCurRoleList;
         // UserContext's own field userName would hide the parameter inside the class below
         final String newsletterUser = userName;
         // The operation runs as the subscriber, with their name, roles and language, so the
         // content matches what that user would see; an empty language falls back to Locale.US.
         UserContext currentUser = new UserContext() {
             public String getUserName() {
                 return newsletterUser;
             }
             public String getRoleList() {
                 return myCurRoleList1;
             }

             public Locale getLocale() {
                 return !SqlUtil.isEmpty(language) ? new Locale(language) : Locale.US;
             }
         };
         Operation oper =
            SqlUtil.createOperation(
               db, operID, currentUser,
               null, "HTML",
               entityName, new String[]{}, null, null);
         ValuePair basePath =
            SqlUtil.getBasePath(
               ServletContextHolder.getContext(), db, null,
               currentUser);
         oper.setParams(basePath);
         oper.execute(output, db, Collections.EMPTY_MAP);
         oper.execute(output, db);
         String content = output.toString();
         // Empty output means the operation produced nothing for this user, and no mail is sent.
         if (SqlUtil.isEmpty(content)) {
            owner.logInfo("Ignoring \"" + newsletterName
               + "\" for <" + emailAddress + ">");
            return;
         }
         String htmlContent = "<html>";
         // The base href lets relative links and images in the mail resolve against the site's
         // base path.
         if (basePath.getValue() != null) {
            htmlContent += "<head><base href=\"" + basePath.getValue()
               + "\"></head>";
         }
         htmlContent += "<body>" + content + "</body></html>";
         // The created operation must be an ActionBase; otherwise the ClassCastException is caught
         // per row in processSubscriptions.
         ActionBase action = (ActionBase)oper;
         action.sendMail(db,
          owner.fromAddress,
          new InternetAddress[]{new InternetAddress(emailAddress)},
          newsletterName, htmlContent, "text/html");
         owner.logInfo("Newsletter \"" + newsletterName
            + "\" to <" + emailAddress + "> was sent");
      }


      public void processSubscriptions() throws Exception {
         DatabaseSession db = owner.getDatabase();
         // first get the subscription query
         String subscriptionQuerySql =
            "SELECT q.query AS \"query\" FROM queries q "
            + "WHERE q.table_name = 'subscriptions' AND q.name = 'Subscription list'";
         // The adapter throws when the 'Subscription list' query is missing, which aborts the
         // whole run so that doWork returns "FAIL".
         String subscriptionQuery = new QueryRecordAdapter(db, subscriptionQuerySql).getString("query");
         // One timestamp taken before the loop is used for every row, so a slow run does not push
         // later rows into another minute.
         Calendar now = Calendar.getInstance();
         now.get(Calendar.MINUTE);
         now.get(Calendar.HOUR_OF_DAY);
         now.get(Calendar.DATE);
         now.get(Calendar.MONTH);
         now.get(Calendar.DAY_OF_WEEK);
         // The rows of this query must supply the columns whenMask, entity, operID, newsletter,
         // emailAddress, uname and language.
         ResultSet rs = db.executeQuery(subscriptionQuery);
         try {
         while (true) {
            // Interruption is checked before each row, so a stopping daemon ends between sends
            // while the finally block still closes the result set.
            if (owner.isInterrupted()) {
               break;
            }
            if (!rs.next()) {
               break;
            }
            String whenMask = rs.getString("whenMask");
            StringTokenizer st = new StringTokenizer(whenMask);
            // Masks that do not split into exactly five whitespace-separated fields are skipped
            // without logging.
            if (st.countTokens() != 5) {
               continue;
            }
            try {
               if (CronMatcher.matchesSchedule(
                  now.getTime(), whenMask)) {
                  sendNewsletter(
                     rs.getString("entity"), rs.getString("operID"),
                     rs.getString("newsletter"), rs.getString("emailAddress"),
                     rs.getString("uname"), rs.getString("language")
                  );
               }
            } catch (Exception e) {
               // An error for one subscriber is logged, and the loop moves on to the next row.
               owner.logError("Unable to process newsletter", e);
            }
         }
         } finally {
            db.closeResultSet(rs);
         }
      }
   }
}
