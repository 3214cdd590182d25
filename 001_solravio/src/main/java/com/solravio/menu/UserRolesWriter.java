/*
 * Writes an HTML greeting for the logged-in user and, when that user has more than one role in
 * user_roles, a hidden popup form with one checkbox per role, checked when the user is currently
 * in that role. An Apply button posts the form, and the mouse handlers call page script functions
 * to show and hide the popup.
 */
package com.solravio.menu;

import com.solravio.core.DatabaseSession;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;

import java.io.Writer;
import java.util.Map;

/**
	Displays user roles as list of checkboxes.
**/
public class UserRolesWriter {

	public static void writeRoleSelector(DatabaseSession database, UserContext user, Map messages, Writer writer) throws Exception {
		// Without a user name nothing is written at all, not even the greeting.
		if (user == null || user.getUserName() == null) {
			return;
		}
		String roleList[] = (String[]) SqlUtil.queryStrings(database,
				"SELECT role_name FROM user_roles WHERE user_name = '"
						+ SqlUtil.escapeString(database, user.getUserName()) + "'",
				new String[0]);
	    writer.write("<span id=\"hello\">"+SqlUtil.getMessage(messages,"Hello")+
		" <b>"+SqlUtil.escape(user.getUserName(), null)+"</b>! </span>");
	    	        // With zero or one role there is nothing to choose, so the else branch writes
	    	        // only an HTML comment holding the role list.
	    	        if ( roleList.length>1 ) {
			writer.write("<span id=\"roleSelector\">"+
				SqlUtil.getMessage(messages,"Roles")+
				":&nbsp;<img src=\"be-icons/down.gif\" onmouseover=\"showRolesListPopup();\" onmouseout=\"planRolesListPopupHiding()\"/><br/>");
		
			writer.write("<form name=\"roleList\" method=\"POST\" style=\"position:absolute\">\n");
			writer.write("<div style=\"border: 1px solid #5A5A5A; background-color:white; display:none; z-index:1; position:absolute; padding:3\" id=\"rolesListPopup\" "+
				"onmouseover=\"showRolesListPopup()\" onmouseout = \"planRolesListPopupHiding()\" >\n");
			for (int i = 0; i < roleList.length; i++) {
				String role = roleList[i];
				// The id uses the loop index so ids stay unique, e.g. user_role_0, while the field
				// name carries the role encoded by encodeNonAscii.
				writer.write("<input type=\"checkbox\" onclick=\"validateRolesSelection()\" id=\"user_role_" + i
						+ "\" name=\"" + RequestParams.encodeNonAscii(role) + "\" value=\"1\"" + (
						user.isUserInRole(role) ? " checked" : "") + " >" + role + "<br/>\n");
			}
			// The button submits the form named roleList, which has no action, by POST.
			writer.write("<div style=\"text-align:right;\"><input type=\"button\" id=\"applyRolesButton\" "+
				"value=\""+SqlUtil.getMessage(messages,"Apply")+"\" onclick=\"javascript:document.roleList.submit()\"></div>");
			writer.write("  </div>\n");
			writer.write("  </form>\n");
			writer.write("  </span>\n");
		} else {
			writer.write(
				"\n<!-- Role list = " + user.getRoleList() + " -->\n");
		}
	}
}
